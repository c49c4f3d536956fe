/*
 * Hosts the premium upgrade screen by giving solnezo.SolneZoFragment its configuration, billing
 * queries and navigation, all backed by MainApplication. Purchase, trial, price and SKU lookups go
 * through the application object, and most of them return null or do nothing when the fragment has
 * no context. Purchase state comes from a MediatorLiveData that turns the subscription query
 * result into a SubscriptionStatus. When the screen closes, a SolneZoActivity host is finished
 * with a result, while any other host pops its back stack.
 */
package app.ui

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import fi.jalriria.iap.SubscriptionStatus
import fi.jalriria.localdating.AppLog
import fi.jalriria.localdating.SolneZoActivity
import fi.jalriria.localdating.MainApplication
import billing.SkuDetails2
import fi.jalriria.localdating.R.string as AppStrings
import fi.jalriria.localdating.R.drawable as Drawables

class SolneZoFragment : solnezo.SolneZoFragment(), ToolbarHost {
    /**
     * Getters run on every access, so SKUs are read from MainApplication each time and fall back
     * to fixed product IDs when the context is missing or of another type.
     */
    private val typeDetails = object  : SolneZoConfig {
        override val perks: List<Pair<Int, Int>>
            get() = listOf(
                Drawables.MESSAGES_ICON to AppStrings.messagesFeature,
                Drawables.BOOST_ICON to AppStrings.boostFeature,
                Drawables.VISIBILITY_ICON to AppStrings.visibilityFeature
            )

        override val title: Int
            get() = AppStrings.solneZoTitle

        override val weeklySku: String
            get() = (context?.applicationContext as? MainApplication)?.premiumSku ?: "premium_monthly_free_trial_11_99_2"

        override val yearlySku: String
            get() = (context?.applicationContext as? MainApplication)?.premiumYearlySku ?: "one_time_premium_29_99"

        override val oneTimeSku: String
            get() = (context?.applicationContext as? MainApplication)?.oneTimePremiumSku ?: "one_time_premium_29_99"

        override val iconRes: Int
            get() = Drawables.premiumIcon

    }

    /**
     * Does nothing when the fragment is detached or the application is not a MainApplication;
     * startTrial below follows the same rule.
     */
    override fun startPurchase(productId: String) {
        (context?.applicationContext as? MainApplication)?.let { app ->
            app.purchase(productId)
        }
    }

    override fun startTrial(productId: String) {
        (context?.applicationContext as? MainApplication)?.let { app ->
            app.subscribe(productId)
        }
    }

    override fun getTermsUrl(): String {
        return getString(AppStrings.tosFormat, getString(AppStrings.fullUrl))
    }

    override fun getPrivacyUrl(): String {
        return getString(AppStrings.privacyFormat, getString(AppStrings.fullUrl))
    }

    override fun onReady() {

    }
    /**
     * Unlike the other queries, this uses requireContext and a hard cast, so it throws when
     * detached instead of returning null. Only the weekly and yearly SKUs are queried.
     */
    override fun observePurchaseState(subscriptionTypeDetails: SolneZoConfig): LiveData<SubscriptionStatus> {
        val status: MediatorLiveData<SubscriptionStatus> = MediatorLiveData()
        val ctx = requireContext().applicationContext as MainApplication
        val observerSource = ctx.querySubscriptions(listOf(subscriptionTypeDetails.weeklySku, subscriptionTypeDetails.yearlySku))

        status.addSource(observerSource) {updateSubscriptionState(status, it) }

        return status
    }

    /**
     * Returns null when detached; observeSku and observeOneTimeSku below do the same, reading
     * subscription and product details respectively.
     */
    override fun observePrices(skuIds: List<String>): LiveData<Map<String, String>>? {
        val ctx = (context?.applicationContext as? MainApplication)
        if(ctx == null) {
            return null
        } else {
            return ctx.queryProducts(skuIds)
        }
    }

    override fun observeSku(sku: String): LiveData<SkuDetails2>? {
        val ctx = (context?.applicationContext as? MainApplication)
        if(ctx == null) {
            return null
        }

        return ctx.subscriptionDetails(sku)
    }

    override fun observeOneTimeSku(sku: String): LiveData<SkuDetails2>? {
        val ctx = (context?.applicationContext as? MainApplication)
        if(ctx == null) {
            return null
        }
        return ctx.productDetails(sku)
    }

    /**
     * A null result means still loading, an empty map means no active subscription, and any entry,
     * e.g. one key for the yearly SKU, means subscribed.
     */
    private fun updateSubscriptionState(status: MediatorLiveData<SubscriptionStatus>, skuState: Map<String, String>?) {
        if(skuState == null) {
            status.value = SubscriptionStatus.LOADING
        } else if(skuState.isEmpty()) {
            status.value = SubscriptionStatus.NOT_SUBSCRIBED
        } else {
            status.value = SubscriptionStatus.SUBSCRIBED
        }
    }

    override fun setSolneZoVisible(visible: Boolean) {
        // Inside SolneZoActivity the visible flag becomes RESULT_OK or RESULT_CANCELED before
        // finishing; elsewhere the back stack is popped synchronously.
        if(activity is SolneZoActivity) {
            val activity = activity
            activity?.setResult(if(visible) Activity.RESULT_OK else Activity.RESULT_CANCELED)
            activity?.finish()
        } else {
            val activity = getActivity() as AppCompatActivity?
            activity?.supportFragmentManager?.popBackStackImmediate()
        }
    }

    override val toolbarDetails: ToolbarHost.ToolbarDetails get() {
        return ToolbarHost.ToolbarDetails(getString(AppStrings.appName), null, false, true)
    }

    companion object SolneZoFragmentFactory {
        fun create(): SolneZoFragment {
            return SolneZoFragment()
        }
    }

    /**
     * Returns the same typeDetails object each time, though its values are recomputed on each
     * property access.
     */
    override val config: SolneZoConfig get() {
        return typeDetails
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
        AppLog.logDebug("SolneZo", "posting toolbarDetails")

    }
}
