/*
 * Exposes a read-only flag telling whether an implementer is selected.
 */
package solnezo

interface Selectable {
    val isSelected: Boolean
}
