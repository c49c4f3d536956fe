package app.ui

import com.google.android.gms.ads.FullScreenContentCallback
import fi.jalriria.localdating.MainApplication
import fi.jalriria.localdating.R.string as AppStrings

/**
 * Dismiss callback for an ad; super runs first so the base behavior always happens.
 */
class AdDismissDialogCallback(
    private val app: MainApplication, private val fragment: OffersFragment
) : FullScreenContentCallback() {
    /**
     * Offers the ad-free trial unless the user opted out or already subscribes.
     */
    override fun onAdDismissedFullScreenContent() {
        super.onAdDismissedFullScreenContent()

        // Shown only when the user has not set the opt-out flag, which defaults to false, and has
        // no active subscription.
        if (!app.preferences.getBoolean("dont_show_ad_dismiss_dialog", false) &&
            !app.hasActiveSubscription()
        ) {
            fragment.requireContext().logEvent("ad_prompt_subscription")

            // Uses request code 17398, with a third "maybe later" button unlike the item prompts.
            DialogResultFragment.FACTORY.newInstance(
                ButtonDialogFragment.ArgumentBuilder(
                    fragment.getString(AppStrings.tryAdFreeTrial),
                    fragment.getString(AppStrings.tryAdFreeTrialExplanation),
                    fragment.getString(AppStrings.ok),
                    fragment.getString(AppStrings.notNow),
                    fragment.getString(AppStrings.maybeLater),
                    17398
                )
            ).showDialogForTarget(fragment, 17398)
        }


    }
}
