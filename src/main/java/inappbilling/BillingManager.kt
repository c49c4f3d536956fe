/*
 * Connects to Google Play Billing, publishes store prices, starts purchase and subscription flows
 * and routes each completed purchase either to info listeners or to the update handler. Building a
 * BillingManager builds its Connection, which starts connecting at once. A successful setup marks
 * the connection ready, loads prices for both SKU types, replays owned purchases as not new and
 * runs the blocks waiting in onBillingReady. New purchases arrive in onPurchasesUpdated and, like
 * replayed ones, pass through deliver, which keeps PURCHASED ones that pass verify. Failed
 * launches, failed flows and purchases that fail verify go through fail to the update handler on
 * the main thread.
 */
package inappbilling

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import unnamed.onBillingReady

/**
 * Play Billing for the app: connects, loads prices, launches purchase and subscription flows, and
 * hands on each purchase whose signature checks out against [publicKey]. Anything else, a failed
 * flow or a purchase that fails the check, goes to the update handler.
 */
class BillingManager(
    context: Context,
    private val inAppSkus: List<String>,
    private val subscriptionSkus: List<String>,
    private val iapSkus: List<String>,
    private val publicKey: String,
    private val collectStatistics: Boolean
) {
    /**
     * Used by fail to post handler calls to the main thread, whichever thread the billing
     * callbacks arrive on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Read only when results arrive, so prices loaded while this is null are dropped.
     */
    private var pricesListener: PricesListener? = null
    /**
     * Read when the posted call runs; failures reported while it is null reach no one.
     */
    private var updateHandler: PurchasesUpdateHandler? = null

    /**
     * Declared after the handler and listener fields, so those are initialised before this starts
     * the store connection.
     */
    val connection = Connection(context)

    fun setPricesListener(listener: PricesListener) {
        pricesListener = listener
    }

    fun setUpdateHandler(handler: PurchasesUpdateHandler) {
        updateHandler = handler
    }

    fun launchSubscription(activity: Activity, sku: String) = launch(activity, sku, BillingClient.SkuType.SUBS)

    fun launchPurchase(activity: Activity, sku: String) = launch(activity, sku, BillingClient.SkuType.INAPP)

    private fun launch(activity: Activity, sku: String, type: String) {
        val client = connection.client
        // A client that is disconnected or not yet set up reports BILLING_UNAVAILABLE at once
        // instead of querying.
        if (!connection.isReady) {
            fail(result(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE), null)
            return
        }
        val params = SkuDetailsParams.newBuilder().setSkusList(listOf(sku)).setType(type).build()
        client.querySkuDetailsAsync(params) { result, details ->
            val skuDetails = details?.firstOrNull { it.sku == sku }
            // The flow needs SkuDetails, so the SKU is looked up first; with no matching entry the
            // query's own result is reported, so an unknown SKU answered with OK and an empty list
            // still reaches fail carrying OK.
            if (skuDetails == null) {
                fail(result, null)
            } else {
                val flow = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
                val launched = client.launchBillingFlow(activity, flow)
                // OK only means the purchase screen opened; the outcome arrives later in
                // onPurchasesUpdated.
                if (launched.responseCode != BillingClient.BillingResponseCode.OK) fail(launched, null)
            }
        }
    }

    /**
     * Reported on the main thread after the caller returns, as the store reports a flow's end.
     */
    private fun fail(result: BillingResult, purchases: MutableList<Purchase>?) {
        // collectStatistics gates only this log line; the handler is told either way.
        if (collectStatistics) Log.d("gplay", "purchase flow failed: ${result.responseCode} ${result.debugMessage}")
        mainHandler.post { updateHandler?.onPurchasesUpdated(result, purchases) }
    }

    /**
     * A result carrying only a response code, for failures found here rather than reported by the
     * store.
     */
    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    /**
     * True only when the purchase's data is signed by the key the app was given.
     */
    fun verify(purchase: Purchase): Boolean {
        // With no key or no signature nothing can be checked, so the purchase counts as
        // unverified.
        if (publicKey.isEmpty() || purchase.signature.isEmpty()) return false
        return try {
            // The key is Base64 of an X.509 SubjectPublicKeyInfo encoding; a malformed key throws
            // and ends in the catch.
            val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)))
            Signature.getInstance("SHA1withRSA").run {
                initVerify(key)
                update(purchase.originalJson.toByteArray())
                // Inside run this resolves to Signature.verify(ByteArray), not this method; it
                // checks the signature over the exact originalJson bytes.
                verify(Base64.decode(purchase.signature, Base64.DEFAULT))
            }
        } catch (e: Exception) {
            // Any decoding or crypto exception is logged and becomes a failed check instead of
            // propagating.
            Log.e("gplay", "signature check failed", e)
            false
        }
    }

    inner class Connection(context: Context) : BillingClientStateListener, PurchasesUpdatedListener {
        private val infoListeners = ArrayList<PurchaseInfoListener>()

        /**
         * Pending purchases are enabled but deliver skips them until they are PURCHASED;
         * setListener routes finished flows to onPurchasesUpdated.
         */
        val client: BillingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener(this).build()

        var isReady = false
            private set

        init {
            client.startConnection(this)
        }

        fun addInfoListener(listener: PurchaseInfoListener) {
            infoListeners.add(listener)
        }

        override fun onBillingSetupFinished(result: BillingResult) {
            Log.d("gplay", "billing setup finished: ${result.responseCode}")
            // A failed setup leaves isReady false and onBillingReady uncalled, so blocks queued
            // through whenReady keep waiting.
            if (result.responseCode != BillingClient.BillingResponseCode.OK) return
            isReady = true
            loadPrices(BillingClient.SkuType.INAPP, inAppSkus + iapSkus)
            loadPrices(BillingClient.SkuType.SUBS, subscriptionSkus)
            // Owned purchases are replayed with isNew false, so listeners get the Updated or
            // Changed callbacks instead of the Purchased ones.
            listOf(BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS).forEach { type ->
                client.queryPurchasesAsync(type) { _, purchases -> purchases.forEach { deliver(it, false) } }
            }
            // The purchase queries above answer asynchronously, so waiting blocks can run before
            // owned purchases are delivered.
            onBillingReady()
        }

        override fun onBillingServiceDisconnected() {
            // launch then reports BILLING_UNAVAILABLE until a later setup finishes OK.
            isReady = false
        }

        override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
            // Cancellations, errors and an OK result without a purchase list all go to the update
            // handler.
            if (result.responseCode != BillingClient.BillingResponseCode.OK || purchases == null) {
                fail(result, purchases)
            } else {
                purchases.forEach { deliver(it, true) }
            }
        }

        private fun loadPrices(type: String, skus: List<String>) {
            if (skus.isEmpty()) return
            // Each call reports its own map, so the prices listener can be called twice, once per
            // SKU type, each map holding only that type's prices.
            client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skus).setType(type).build()) { _, details ->
                details?.let { list -> pricesListener?.onPricesLoaded(list.associate { it.sku to it.price }) }
            }
        }

        private fun deliver(purchase: Purchase, isNew: Boolean) {
            // Pending and other non-PURCHASED purchases are dropped silently.
            if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) return
            if (!verify(purchase)) {
                // A purchase failing verify reaches the update handler with ERROR and the purchase
                // itself, and no info listener hears of it.
                fail(result(BillingClient.BillingResponseCode.ERROR), mutableListOf(purchase))
                return
            }
            // A purchase counts as a subscription when any of its SKUs is in subscriptionSkus.
            val subscription = purchase.skus.any { it in subscriptionSkus }
            if (subscription && !purchase.isAcknowledged) {
                val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                // Only unacknowledged subscriptions are acknowledged here, and the store's answer
                // is only logged.
                client.acknowledgePurchase(params) { Log.d("gplay", "acknowledged: ${it.responseCode}") }
            }
            purchase.skus.map { PurchaseInfo(it, purchase.purchaseToken) }.forEach { info ->
                infoListeners.forEach {
                    // For example, a replayed purchase of a subscription SKU calls
                    // onSubscriptionUpdated, while a new in-app purchase calls onProductPurchased.
                    when {
                        isNew && subscription -> it.onSubscriptionPurchased(info)
                        isNew -> it.onProductPurchased(info)
                        subscription -> it.onSubscriptionUpdated(info)
                        else -> it.onPurchaseInfoChanged(info)
                    }
                }
            }
        }
    }
}
