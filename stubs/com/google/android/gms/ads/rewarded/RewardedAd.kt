// Stand-in for the Mobile Ads rewarded ad (see Ads.kt): showing it earns one reward.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest

class RewardItem(val amount: Int, val type: String)

class RewardedAd private constructor(val adUnitId: String) {
    /**
     * Rewards at once, unlike the SDK, which rewards after viewing.
     */
    fun show(activity: Activity, onUserEarnedReward: (RewardItem) -> Unit) = onUserEarnedReward(RewardItem(1, "reward"))

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, onLoaded: (RewardedAd) -> Unit) =
            onLoaded(RewardedAd(adUnitId))
    }
}
