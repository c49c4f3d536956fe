/*
 * Shows one of two message dialogs over the offers fragment. The choice rests only on the owned
 * flag fixed at construction, which MessageCheckAction reads before scheduling this on the main
 * thread.
 */
package app.ui

import fi.jalriria.localdating.MainApplication
import fi.jalriria.localdating.R.string as AppStrings

class MessagePromptAction(
    private val owned: Boolean,
    private val fragment: OffersFragment,
    private val app : MainApplication,
) : () -> Unit {

    private fun showMessagePrompt() {
        // When owned, the user gets an OK or not-now dialog with no third button, and 17396 is
        // used both in the arguments and as the target code. Otherwise the fragment the app
        // creates for messages is shown.
        if (owned)
            DialogResultFragment.FACTORY.newInstance(
                ButtonDialogFragment.ArgumentBuilder(
                    fragment.getString(AppStrings.messageNow),
                    fragment.getString(AppStrings.wouldYouLikeToMessageNow),
                    fragment.getString(AppStrings.ok),
                    fragment.getString(AppStrings.notNow),
                    null,
                    17396
                )
            )
                .showDialogForTarget(fragment, 17396)
        else
            app.createMessageFragment().showDialog(fragment)
    }

    override fun invoke() {
        showMessagePrompt()
    }
}
