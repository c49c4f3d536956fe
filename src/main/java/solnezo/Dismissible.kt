/*
 * Exposes a read-only flag telling whether an implementer can be dismissed.
 */
package solnezo

interface Dismissible {
    val isDismissible: Boolean
}
