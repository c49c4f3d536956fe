/*
 * Logs each Google Mobile Ads listener callback under the app's log tag, after first passing it to
 * the base AdListener. It changes no ad state, so it can be attached to an ad just to trace its
 * loading, display and clicks.
 */
package fi.jalriria.localdating

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

class MobileAdsLogListener : AdListener() {

    override fun onAdClosed() {
        super.onAdClosed()
        AppLog.logDebug("LocalDating", "Mobile ads: onAdClosed")
    }
    override fun onAdFailedToLoad(error: LoadAdError) {
        super.onAdFailedToLoad(error)
        // The LoadAdError is included in the message to show the failure reason.
        AppLog.logDebug("LocalDating", "Mobile ads: onAdFailedToLoad $error")
    }
    override fun onAdImpression() {
        super.onAdImpression()
        AppLog.logDebug("LocalDating", "Mobile ads: onAdImpression")
    }
    override fun onAdLoaded() {
        super.onAdLoaded()
        AppLog.logDebug("LocalDating", "Mobile ads: onAdLoaded")
    }
    override fun onAdClicked() {
        super.onAdClicked()
        AppLog.logDebug("LocalDating", "Mobile ads: onAdClicked")
    }
    override fun onAdOpened() {
        super.onAdOpened()
        AppLog.logDebug("LocalDating", "Mobile ads: onAdOpened")
    }
}
