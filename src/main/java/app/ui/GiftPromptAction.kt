/*
 * Shows one of two gift dialogs over the offers fragment. The choice rests only on the owned flag
 * fixed at construction, which GiftCheckAction reads before scheduling this on the main thread.
 */
package app.ui

import fi.jalriria.localdating.MainApplication
import fi.jalriria.localdating.R.string as AppStrings

class GiftPromptAction(
    private val owned: Boolean,
    private val fragment: OffersFragment,
    private val app : MainApplication,
) : () -> Unit {

    private fun showGiftPrompt() {
        // When owned, the user gets an OK or not-now dialog with no third button, and 17399 is
        // used both in the arguments and as the target code. Otherwise the fragment the app
        // creates for gifts is shown.
        if (owned)
            DialogResultFragment.FACTORY.newInstance(
                ButtonDialogFragment.ArgumentBuilder(
                    fragment.getString(AppStrings.giftNow),
                    fragment.getString(AppStrings.wouldYouLikeToGiftNow),
                    fragment.getString(AppStrings.ok),
                    fragment.getString(AppStrings.notNow),
                    null,
                    17399
                )
            )
                .showDialogForTarget(fragment, 17399)
        else
            app.createGiftFragment().showDialog(fragment)
    }

    override fun invoke() {
        showGiftPrompt()
    }
}
