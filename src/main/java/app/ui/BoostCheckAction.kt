/*
 * Reads whether the app holds item 2 on the calling thread, then passes that flag to
 * BoostPromptAction and runs it on the main thread.
 */
package app.ui

import fi.jalriria.localdating.MainApplication
import unnamed.runOnMainThread

class BoostCheckAction(
    private val app: MainApplication,
    private val fragment: OffersFragment
) : () -> Unit {

    fun checkBoostAndShow() {
        val owned = (app.hasItem(2))
        runOnMainThread(BoostPromptAction(owned, fragment, app))
    }

    override fun invoke() {
        checkBoostAndShow()
    }
}
