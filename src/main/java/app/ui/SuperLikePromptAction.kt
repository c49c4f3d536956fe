/*
 * Shows one of two super-like dialogs over the offers fragment. The choice rests only on the owned
 * flag fixed at construction, which SuperLikeCheckAction reads before scheduling this on the main
 * thread.
 */
package app.ui

import fi.jalriria.localdating.MainApplication
import fi.jalriria.localdating.R.string as AppStrings

class SuperLikePromptAction(
    private val owned: Boolean,
    private val fragment: OffersFragment,
    private val app : MainApplication,
) : () -> Unit {

    private fun showSuperLikePrompt() {
        // When owned, the user gets an OK or not-now dialog with no third button, and 17395 is
        // used both in the arguments and as the target code. Otherwise the fragment the app
        // creates for super likes is shown.
        if (owned)
            DialogResultFragment.FACTORY.newInstance(
                ButtonDialogFragment.ArgumentBuilder(
                    fragment.getString(AppStrings.superLikeNow),
                    fragment.getString(AppStrings.grabAttentionExplanation),
                    fragment.getString(AppStrings.ok),
                    fragment.getString(AppStrings.notNow),
                    null,
                    17395
                )
            )
                .showDialogForTarget(fragment, 17395)
        else
            app.createSuperLikeFragment().showDialog(fragment)
    }

    override fun invoke() {
        showSuperLikePrompt()
    }
}
