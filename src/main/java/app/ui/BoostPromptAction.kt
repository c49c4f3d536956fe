/*
 * Shows one of two boost dialogs over the offers fragment. The choice rests only on the owned flag
 * fixed at construction, which BoostCheckAction reads before scheduling this on the main thread.
 */
package app.ui

import fi.jalriria.localdating.MainApplication
import fi.jalriria.localdating.R.string as AppStrings

class BoostPromptAction(
    private val owned: Boolean,
    private val fragment: OffersFragment,
    private val app: MainApplication,
) : () -> Unit {

    private fun showBoostPrompt() {
        // When owned, the user gets an OK or not-now dialog with no third button, and 17394 is
        // used both inside the arguments and as the target code. Otherwise the fragment the app
        // creates for boosts is shown.
        if (owned)
            DialogResultFragment.FACTORY.newInstance(
                ButtonDialogFragment.ArgumentBuilder(
                    fragment.getString(AppStrings.startBoostNow),
                    fragment.getString(AppStrings.boostVisibilityExplanation),
                    fragment.getString(AppStrings.ok),
                    fragment.getString(AppStrings.notNow),
                    null,
                    17394
                )
            )
                .showDialogForTarget(fragment, 17394)
        else
            app.createBoostFragment().showDialog(fragment)
    }

    override fun invoke() {
        showBoostPrompt()
    }
}
