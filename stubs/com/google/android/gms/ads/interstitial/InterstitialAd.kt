// Stand-in for the Mobile Ads interstitial (see Ads.kt).
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback

class InterstitialAd private constructor(val adUnitId: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    /** Shows nothing; the ad is dismissed once the caller has set its callback. */
    fun show(activity: Activity) {
        Handler(Looper.getMainLooper()).post { fullScreenContentCallback?.onAdDismissedFullScreenContent() }
    }

    companion object {
        /**
         * Calls back at once and never fails, unlike the SDK.
         */
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, onLoaded: (InterstitialAd) -> Unit) =
            onLoaded(InterstitialAd(adUnitId))
    }
}
