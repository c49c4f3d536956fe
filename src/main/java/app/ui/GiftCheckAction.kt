/*
 * Reads whether the app holds item 5 on the calling thread, then passes that flag to
 * GiftPromptAction and runs it on the main thread.
 */
package app.ui

import fi.jalriria.localdating.MainApplication
import unnamed.runOnMainThread

class GiftCheckAction(
    private val app: MainApplication,
    private val fragment: OffersFragment
) : () -> Unit {
    fun checkGiftAndShow() {
        val owned = (app.hasItem(5))
        runOnMainThread(GiftPromptAction(owned, fragment, app))
    }

    override fun invoke() {
        checkGiftAndShow()
    }
}
