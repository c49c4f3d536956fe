/*
 * Reads whether the app holds item 1 on the calling thread, then passes that flag to
 * SuperLikePromptAction and runs it on the main thread.
 */
package app.ui

import fi.jalriria.localdating.MainApplication
import unnamed.runOnMainThread

class SuperLikeCheckAction(
    private val app: MainApplication,
    private val fragment: OffersFragment
) : () -> Unit {
    fun checkSuperLikeAndShow() {
        val owned = (app.hasItem(1))
        runOnMainThread(SuperLikePromptAction(owned, fragment, app))
    }

    override fun invoke() {
        checkSuperLikeAndShow()
    }
}
