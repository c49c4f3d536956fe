package fi.jalriria.localdating

import android.content.Context
import app.ui.PromptAction
import com.google.android.gms.instantapps.InstantApps
import fi.jalriria.localdating.R.string as AppStrings
import fi.jalriria.localdating.R.drawable as Drawable2

/**
 * Each prompt pairs a background, title and message providers, its action buttons and a condition
 * deciding whether it applies to the given activity.
 */
enum class OnboardingPrompt(
        val colorRes: Int,
        val titleProvider: (MainActivity) -> String,
        val messageProvider: (MainActivity) -> String,
        val actions: List<PromptAction>,
        val condition: (MainActivity) -> Boolean,

        ) {

    /**
     * Declared first, so when both conditions hold this prompt wins over email verification in
     * findFirstMatching.
     */
    INSTALL_PROMPT(
            Drawable2.prompt_background,
            ReadyToInstallLabel,
            InstallExplanationLabel,
            listOf(PromptAction(InstallLabel, InstallAction)),
            CanInstallCheck
    ),
    /**
     * The second action opens details page 3, the email page, so the user can change the address.
     */
    VERIFY_EMAIL_PROMPT(
            Drawable2.prompt_background,
            VerifyEmailLabel,
            VerifyEmailMessage,
            listOf(PromptAction(VerifyLabel, VerifyEmailAction), PromptAction(ChangeMailLabel, OpenPageTwoAction)),
            MailNotVerifiedCheck)
    ;


    private object ReadyToInstallLabel : (MainActivity) -> String {
        override fun invoke(p1: MainActivity): String {
            return p1.getString(AppStrings.ready_to_install)
        }
    }

    private object InstallExplanationLabel : (MainActivity) -> String {
        override fun invoke(p1: MainActivity): String {
            return p1.getString(AppStrings.install_prompt_message)
        }
    }

    private object InstallLabel : (Context) -> String {
        override fun invoke(p1: Context): String {
            return p1.getString(AppStrings.install)

        }
    }

    private object InstallAction : (MainActivity) -> Unit {
        override fun invoke(p1: MainActivity) {
            p1.launchInstallActivity()

        }
    }

    private object CanInstallCheck : (MainActivity) -> Boolean {
        /**
         * Shown only when the call state checker reports that install is possible.
         */
        override fun invoke(p1: MainActivity): Boolean = InstantApps.isInstantApp(p1)
    }

    private object VerifyEmailLabel : (MainActivity) -> String {
        override fun invoke(p1: MainActivity): String = p1.getString(AppStrings.verify_email)
    }

    private object VerifyEmailMessage : (MainActivity) -> String {
        override fun invoke(p1: MainActivity): String =
                p1.getString(AppStrings.verify_email_message, (p1.application as MainApplication).userDetails.getString("email"))
    }

    private object VerifyLabel : (Context) -> String {
        override fun invoke(p1: Context): String = p1.getString(AppStrings.verify)
    }

    private object ChangeMailLabel : (Context) -> String {
        override fun invoke(p1: Context): String = p1.getString(AppStrings.change_mail)
    }

    companion object Finder {
        fun findFirstMatching(mainActivity: MainActivity): OnboardingPrompt? {
            // Checks prompts in declaration order and returns the first whose condition holds, or
            // null when none applies.
            return OnboardingPrompt.values().find { it.condition.invoke(mainActivity) }
        }
    }

    private object VerifyEmailAction : (MainActivity) -> Unit {
        override fun invoke(p1: MainActivity) {
            // Asks the server whether the address is verified now.
            VerifyMailWorker.enqueue()
        }
    }

    private object OpenPageTwoAction : (MainActivity) -> Unit {
        override fun invoke(p1: MainActivity) {
            p1.showUpdateDetails(3)
        }
    }

    private object MailNotVerifiedCheck : (MainActivity) -> Boolean {
        override fun invoke(p1: MainActivity): Boolean {
            // Negated, so the prompt shows while "mail_verified" reads false.
            return !(p1.application as MainApplication).userDetails.getBoolean("mail_verified")
        }
    }

}
