/*
 * Connects the SolneZo subscription screen to this app. Prices, product details, purchases and
 * subscription state all come from MainApplication. The result is reported either by finishing a
 * SolneZoActivity or by popping the fragment. Subscription state comes from a MediatorLiveData
 * that follows the app's subscription query for the premium SKUs plus the three configured plan
 * SKUs.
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
import fi.jalriria.localdating.R
import billing.SkuDetails2
import app.ui.ToolbarHost.ToolbarDetails

class SolneZoFragment2 : solnezo.SolneZoFragment2(), ToolbarHost {

  /**
   * Returns null when the fragment has no context, so callers must handle a missing price stream.
   */
  override fun observePrices(skuIds: List<String>): LiveData<Map<String, String>>? {
    return (context?.applicationContext as MainApplication?)?.queryProducts(skuIds)
  }

  override fun observeLifetimeSku(sku: String): LiveData<SkuDetails2>? {
    return (context?.applicationContext as MainApplication?)?.productDetails(sku)
  }

  override fun observeSubscriptionSku(sku: String): LiveData<SkuDetails2>? {
    return (context?.applicationContext as MainApplication?)?.subscriptionDetails(sku)
  }

  override fun startPurchase(productId: String) {
    (context?.applicationContext as MainApplication?)?.purchase(productId)
  }

  override val privacyUrl: String
    get() {
      return getString(R.string.privacy_policy_url, getString(R.string.full_url))
    }

  override val termsUrl: String
    get() {
      return getString(R.string.tos_url, getString(R.string.full_url))
    }

  /**
   * Inside SolneZoActivity the flag becomes RESULT_OK or RESULT_CANCELED and the activity
   * finishes. In any other activity the screen is only popped and the flag is not passed on.
   */
  override fun setSubscribed(subscribed: Boolean) {
    if (activity is SolneZoActivity) {
      activity?.let {
        it.setResult(if (subscribed) Activity.RESULT_OK else Activity.RESULT_CANCELED)
        it.finish()
      }
    } else {
      (activity as AppCompatActivity?)?.supportFragmentManager?.popBackStack()
    }
  }

  override fun onReady() {
    // ignore
  }

  override val toolbarDetails: ToolbarDetails
    get() {
      return ToolbarDetails(getString(R.string.app_name), null, false, true)
    }

  /**
   * Each SKU getter reads MainApplication on every access and falls back to a fixed product id
   * when the fragment is detached or the app value is null.
   */
  private val defaultSubscriptionTypeDetails = object : SolneZoConfig {
    override val monthlySku: String
      get() = (context?.applicationContext as MainApplication?)?.premiumMonthlySku
        ?: "premium_monthly_free_trial_6_99"

    override val quarterlySku: String
      get() = (context?.applicationContext as MainApplication?)?.quarterlySku
        ?: "premium_quaterly_no_trial_14_99"

    override val yearlySku: String
      get() = (context?.applicationContext as MainApplication?)?.premiumYearlySku
        ?: "one_time_premium_29_99"

    override val lifetimeSku: String
      get() = (context?.applicationContext as MainApplication?)?.oneTimePremiumSku
        ?: "one_time_premium_29_99"

    override val iconRes: Int = R.drawable.ic_premium

  }

  override val config: SolneZoConfig
    get() = defaultSubscriptionTypeDetails

  override fun observeSubscriptionState(subscriptionTypeDetails: SolneZoConfig): LiveData<SubscriptionStatus> {
    return MediatorLiveData<SubscriptionStatus>().apply {
      // requireContext throws if this is called while the fragment is detached.
      with(requireContext().applicationContext as MainApplication) {
        addSource(querySubscriptions(premiumSkus + listOf(
          subscriptionTypeDetails.monthlySku,
          subscriptionTypeDetails.quarterlySku,
          subscriptionTypeDetails.yearlySku)
        ), { map ->
          updateSubscriptionState(this@apply, map)
        })
      }
    }
  }

  /**
   * A null map gives LOADING, and an empty map gives NOT_SUBSCRIBED. Any entry at all gives
   * SUBSCRIBED, even one with a null value: a map with a single key gives SUBSCRIBED whatever that
   * value is.
   */
  private fun updateSubscriptionState(mediatorLiveData: MediatorLiveData<SubscriptionStatus>, map: Map<String, String?>?) {
    when {
      map == null -> {
        mediatorLiveData.value = SubscriptionStatus.LOADING
      }
      map.isEmpty() -> {
        mediatorLiveData.value = SubscriptionStatus.NOT_SUBSCRIBED
      }
      else -> {
        mediatorLiveData.value = SubscriptionStatus.SUBSCRIBED
      }
    }
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)

    AppLog.logDebug("SolneZo", "posting toolbarDetails")

  }

  companion object {

    fun newInstance(): SolneZoFragment2 {
      return SolneZoFragment2()
    }

  }
}
