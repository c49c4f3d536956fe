/*
 * Starts a purchase of the app's gift SKU under code 17398. When the fragment has no context, the
 * cast yields null and nothing happens.
 */
package app.ui

import fi.jalriria.localdating.MainApplication

class RewardedAdAction(
    private val fragment: OffersFragment
) : () -> Unit {

    fun showRewardedAd() {
        val app = fragment.context?.applicationContext as MainApplication?
        app?.purchase(app.giftSku, 17398)
    }

    override fun invoke() {
        showRewardedAd()
    }
}
