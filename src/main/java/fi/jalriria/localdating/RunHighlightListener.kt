/*
 * Detaches the given highlight layout listener and always returns true to the caller.
 */
package fi.jalriria.localdating

internal object RunHighlightListener : (MainActivity.HighlightOnGlobalLayoutListener) -> Boolean {

    override fun invoke(globalLayoutListener: MainActivity.HighlightOnGlobalLayoutListener): Boolean {
        globalLayoutListener.detach()

        return true
    }
}
