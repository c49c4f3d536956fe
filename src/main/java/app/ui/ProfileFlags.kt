/*
 * Declares two boolean queries, enabled and matched, for implementers.
 */
package app.ui

interface ProfileFlags {
    fun isEnabled(): Boolean
    fun isMatched(): Boolean
}
