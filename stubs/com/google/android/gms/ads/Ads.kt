// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): ads "load" at once and
// "show" nothing, ending as a user's dismissal would.
package com.google.android.gms.ads

open class AdListener {
    open fun onAdClosed() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
    open fun onAdImpression() {}
    open fun onAdLoaded() {}
    open fun onAdClicked() {}
    open fun onAdOpened() {}
}

class LoadAdError(val code: Int, val message: String) {
    override fun toString() = "LoadAdError($code, $message)"
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
}
