/*
 * Reads whether the app holds item 3 on the calling thread, then passes that flag to
 * MessagePromptAction and runs it on the main thread.
 */
package app.ui

import fi.jalriria.localdating.MainApplication
import unnamed.runOnMainThread

class MessageCheckAction(
    private val app: MainApplication,
    private val fragment: OffersFragment
) : () -> Unit {
    fun checkMessageAndShow() {
        val owned = (app.hasItem(3))
        runOnMainThread(MessagePromptAction(owned, fragment, app))
    }

    override fun invoke() {
        checkMessageAndShow()
    }
}
