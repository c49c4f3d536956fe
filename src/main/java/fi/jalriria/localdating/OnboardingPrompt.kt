/*
 * Defines the onboarding prompts the main activity can show. Each entry holds a background, title
 * and message providers, its buttons and a condition, and all of these are evaluated against the
 * activity when needed. Finder checks the entries in declaration order and returns the first one
 * whose condition holds, so at most one prompt is chosen per call. Providers and actions are
 * stateless singleton objects, so no entry keeps a reference to an activity.
 */
package fi.jalriria.localdating

import android.content.Context
import app.ui.PromptAction
import com.google.android.gms.instantapps.InstantApps
import fi.jalriria.localdating.R.string as AppStrings
import fi.jalriria.localdating.R.drawable as Drawables

enum class OnboardingPrompt(
        val colorRes: Int,
        val titleProvider: (MainActivity) -> String,
        val messageProvider: (MainActivity) -> String,
        val actions: List<PromptAction>,
        val condition: (MainActivity) -> Boolean,

        ) {

    /**
     * Declared first, so it takes priority over the email prompt whenever both conditions hold.
     */
    INSTALL_PROMPT(
            Drawables.prompt_background,
            ReadyToInstallLabel,
            InstallExplanationLabel,
            listOf(PromptAction(InstallLabel, InstallAction)),
            CanInstallCheck
    ),
    /**
     * The second action opens details page 3, the email page, so the user can change the address.
     */
    VERIFY_EMAIL_PROMPT(
            Drawables.prompt_background,
            VerifyEmailLabel,
            VerifyEmailMessage,
            listOf(PromptAction(VerifyLabel, VerifyEmailAction), PromptAction(ChangeMailLabel, OpenEmailPageAction)),
            MailNotVerifiedCheck)
    ;


    private object ReadyToInstallLabel : (MainActivity) -> String {
        override fun invoke(activity: MainActivity): String {
            return activity.getString(AppStrings.ready_to_install)
        }
    }

    private object InstallExplanationLabel : (MainActivity) -> String {
        override fun invoke(activity: MainActivity): String {
            return activity.getString(AppStrings.install_prompt_message)
        }
    }

    private object InstallLabel : (Context) -> String {
        override fun invoke(context: Context): String {
            return context.getString(AppStrings.install)

        }
    }

    private object InstallAction : (MainActivity) -> Unit {
        override fun invoke(activity: MainActivity) {
            activity.launchInstallActivity()

        }
    }

    private object CanInstallCheck : (MainActivity) -> Boolean {
        /**
         * Shown only while the app runs as an instant app, which the user can install.
         */
        override fun invoke(activity: MainActivity): Boolean = InstantApps.isInstantApp(activity)
    }

    private object VerifyEmailLabel : (MainActivity) -> String {
        override fun invoke(activity: MainActivity): String = activity.getString(AppStrings.verify_email)
    }

    private object VerifyEmailMessage : (MainActivity) -> String {
        /**
         * The message is formatted with the email address read from the application's userDetails
         * at the moment the prompt text is built.
         */
        override fun invoke(activity: MainActivity): String =
                activity.getString(AppStrings.verify_email_message, (activity.application as MainApplication).userDetails.getString("email"))
    }

    private object VerifyLabel : (Context) -> String {
        override fun invoke(context: Context): String = context.getString(AppStrings.verify)
    }

    private object ChangeMailLabel : (Context) -> String {
        override fun invoke(context: Context): String = context.getString(AppStrings.change_mail)
    }

    companion object Finder {
        /**
         * Stops at the first condition that returns true, so later conditions are not evaluated;
         * returns null when no prompt applies.
         */
        fun findFirstMatching(mainActivity: MainActivity): OnboardingPrompt? {
            return OnboardingPrompt.values().find { it.condition.invoke(mainActivity) }
        }
    }

    private object VerifyEmailAction : (MainActivity) -> Unit {
        override fun invoke(activity: MainActivity) {
            // Asks the server whether the address is verified now.
            VerifyMailWorker.enqueue()
        }
    }

    private object OpenEmailPageAction : (MainActivity) -> Unit {
        override fun invoke(activity: MainActivity) {
            activity.showUpdateDetails(3)
        }
    }

    private object MailNotVerifiedCheck : (MainActivity) -> Boolean {
        override fun invoke(activity: MainActivity): Boolean {
            // The email prompt stays eligible for as long as the stored mail_verified flag is
            // false.
            return !(activity.application as MainApplication).userDetails.getBoolean("mail_verified")
        }
    }

}
