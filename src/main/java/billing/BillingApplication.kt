/*
 * Connects a Play Billing wrapper (BillingManager) to the Application lifecycle and turns its
 * callbacks into app-level events. onCreate builds the manager, registers this object as its
 * prices listener, update handler and info listener, then schedules a purchase refresh. purchase
 * and subscribe store the caller's request code and start a flow on the current activity. Purchase
 * callbacks then publish PurchaseEvent items carrying that code to eventQueue and notify the
 * InitStep listeners. The details LiveData classes join those listeners while active, so each
 * notification re-queries SKU details, and consume looks up an owned in-app purchase by SKU and
 * consumes its token.
 */
package billing

import android.app.Application
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import fi.jalriria.iap.InitStep
import fi.jalriria.iap.ProductType
import fi.jalriria.iap.PurchaseEventType
import fi.jalriria.iap.QueueEventListeners
import inappbilling.BillingManager
import inappbilling.PricesListener
import inappbilling.PurchaseInfo
import inappbilling.PurchaseInfoListener
import inappbilling.PurchasesUpdateHandler
import java.util.Currency
import unnamed.whenReady
import unnamed.whenResumed

/**
 * Subclasses supply the SKU lists, key, event queues and activity provider; this class implements
 * the callback interfaces that BillingManager invokes.
 */
abstract class BillingApplication : Application(), PurchaseInfoListener,
    PurchasesUpdateHandler,
    PricesListener, PurchaseManager {

    /**
     * Receives a PurchaseResult with the stored request code when onPurchasesUpdated runs while a
     * flow type is pending.
     */
    abstract val purchaseEvents: QueueEventListeners<PurchaseResult>

    /**
     * Supplies the activity used to launch flows; subscribe and purchase do nothing when it is
     * null or not a LifecycleOwner.
     */
    abstract val activityProvider: ActivityProvider

    /** The Play Console's base64 RSA key that purchases are checked against. */
    abstract val publicKey: String

    /**
     * Passed to BillingManager once in onCreate, so later changes to the returned list are not
     * seen by the manager.
     */
    abstract fun getSubscriptionSkus(): List<String>

    abstract fun getProductSkus(): List<String>

    abstract fun getInAppSkus(): List<String>

    /**
     * Notified with InitStep.TRANSACTIONS when purchases are refreshed or change. Callers iterate
     * over a toList() copy, so a callback can add or remove entries during notification without
     * breaking the loop.
     */
    val listeners = arrayListOf<(InitStep) -> Unit>()

    override fun getUpdateListeners() = listeners

    override fun getEventListeners() = eventQueue

    /**
     * Each ?. step skips both queries when the manager, connection or client is null, but the
     * listeners are still notified.
     */
    fun refreshPurchases() {
        billingClient?.connection?.client?.queryPurchases("inapp")
        billingClient?.connection?.client?.queryPurchases("subs")
        listeners.toList().forEach { it(InitStep.TRANSACTIONS)}
    }

    /**
     * Carries PurchaseEvent values to whoever obtains it through getEventListeners.
     */
    val eventQueue = QueueEventListeners<PurchaseEvent>()

    /**
     * Set together with pendingSku only after a flow is launched. While null, onPurchasesUpdated
     * publishes no PurchaseResult and tags its events with a null type.
     */
    private var pendingType: ProductType? = null
    private var pendingSku: String? = null
    /**
     * Returns false, meaning the result was not handled; subclasses may override.
     */
    open fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ): Boolean {
        return false
    }

    /**
     * With a pending type, one failed PurchaseResult is published first. Then one ERROR event goes
     * out per SKU of each purchase. Example: two purchases with one SKU each give two ERROR events
     * carrying the current request code. A null list gives none.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        if (pendingType == ProductType.SUBSCRIPTION) {
            purchaseEvents.publish(PurchaseResult(requestCode, false))
        } else if (pendingType == ProductType.ITEM) {
            purchaseEvents.publish(PurchaseResult(requestCode, false))
        }
        Log.d("gplay", "publishing billing error $billingResult $purchases")
        purchases?.forEach { purchase ->
            purchase.skus.forEach { sku ->
                eventQueue.publish(
                    PurchaseEvent(
                        pendingType, sku, null,
                        requestCode, PurchaseEventType.ERROR
                    )
                )
            }
        }
    }

    /**
     * Prices are ignored here; since this is an override it stays open to subclasses.
     */
    override fun onPricesLoaded(iapKeyPrices: Map<String, String>) {
    }

    /**
     * Assigned in onCreate and null before that; every use goes through ?., so calls made earlier
     * are skipped silently.
     */
    internal var billingClient: BillingManager? = null

    /**
     * Holds the code from the latest purchase or subscribe call, and -1 before any. A second call
     * made before the first flow completes overwrites it, so later events carry the newer code.
     */
    private var requestCode = -1

    /**
     * Both onCreate and refresh go through here, handing refreshPurchases to whenReady instead of
     * calling it directly.
     */
    fun scheduleRefresh() = whenReady {
        refreshPurchases()
    }

    open fun refresh() {
        scheduleRefresh()
    }

    override fun onCreate() {
        super.onCreate()
        // apply registers this object on the manager before scheduleRefresh runs, so the first
        // refresh's callbacks reach it.
        billingClient = BillingManager(
            this,
            getInAppSkus(),
            getSubscriptionSkus(),
            iapSkus = getProductSkus(),
            publicKey = publicKey,
            collectStatistics = true
        ).apply {
            setPricesListener(this@BillingApplication)
            setUpdateHandler(this@BillingApplication)
            connection.addInfoListener(this@BillingApplication)
        }
        scheduleRefresh()
    }

    /**
     * Publishes a SUCCESS event with the SKU, token and current request code. It then notifies the
     * listeners so any active details LiveData re-queries.
     */
    override fun onSubscriptionPurchased(purchaseInfo: PurchaseInfo) {


        Log.d("gplay", "onSubscriptionPurchased $purchaseInfo")
        eventQueue.publish(
            PurchaseEvent(
                ProductType.SUBSCRIPTION,
                purchaseInfo.sku,
                purchaseInfo.token,
                requestCode, PurchaseEventType.SUCCESS
            )
        )
        listeners.toList().forEach { it(InitStep.TRANSACTIONS) }
        Log.d("gplay", "onSubscriptionPurchased $purchaseInfo")

    }

    /**
     * Publishes no event; only the listeners are notified.
     */
    override fun onSubscriptionUpdated(purchaseInfo: PurchaseInfo) {
        listeners.toList().forEach { it(InitStep.TRANSACTIONS) }
    }

    /**
     * Same path as onSubscriptionPurchased, with ProductType.ITEM.
     */
    override fun onProductPurchased(purchaseInfo: PurchaseInfo) {
        Log.d("gplay", "onProductPurchased $purchaseInfo")
        eventQueue.publish(
            PurchaseEvent(
                ProductType.ITEM,
                purchaseInfo.sku,
                purchaseInfo.token,
                requestCode, fi.jalriria.iap.PurchaseEventType.SUCCESS
            )
        )
        listeners.toList().forEach { it(InitStep.TRANSACTIONS) }
        Log.d("gplay", "onProductPurchased $purchaseInfo")

    }

    override fun onPurchaseInfoChanged(purchaseInfo: PurchaseInfo) {
        listeners.toList().forEach { it(InitStep.TRANSACTIONS) }
    }

    /**
     * The request code is stored at once, but pendingSku and pendingType change only inside the
     * whenResumed block after launchSubscription. If the manager is null, a toast is shown and the
     * pending state is left as it was.
     */
    override fun subscribe(sku: String, requestCode: Int) {
        this.requestCode = requestCode
        Log.d("gplay", "subscribing onResume")

        val activity = activityProvider.activity
        if (activity != null && activity is LifecycleOwner) {
            activity.whenResumed {
                Log.d("gplay", "onResumed, subscribing")
                val manager = billingClient
                if (manager != null) {
                    manager.launchSubscription(activity, sku)
                    pendingSku = sku
                    pendingType = ProductType.SUBSCRIPTION
                } else {
                    Toast.makeText(activity, "Try again later..", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Mirrors subscribe, using launchPurchase and ProductType.ITEM.
     */
    override fun purchase(sku: String, requestCode: Int) {

        Log.d("gplay", "purchasing $sku onResume")
        this.requestCode = requestCode
        val activity = activityProvider.activity
        if (activity != null && activity is LifecycleOwner) {
            activity.whenResumed {
                Log.d("gplay", "onResumed, subscribing")
                val manager = billingClient
                if (manager != null) {
                    manager.launchPurchase(activity, sku)
                    pendingSku = sku
                    pendingType = ProductType.ITEM
                } else {
                    Toast.makeText(activity, "Try again later..", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * The response goes to QueryPurchasesListener, which consumes the first owned in-app purchase
     * listing skuId. Without a client nothing happens.
     */
    open fun consume(skuId: String) {
        billingClient?.connection?.client?.queryPurchasesAsync(
            BillingClient.SkuType.INAPP,
            QueryPurchasesListener(skuId, this)
        )
    }

    /**
     * The block maps each subscription purchase's SKUs to its token. Example: one purchase with
     * SKUs [a, b] and token t gives {a=t, b=t}. If two purchases list the same SKU, toMap keeps
     * the later one. With no client the value becomes null.
     */
    open fun querySubscriptions(skuIds: List<String>): LiveData<Map<String, String>> {
        return PurchaseManager.Defaults.liveUpdates(this) { liveData ->
            val iabResult =
                billingClient?.connection?.client?.queryPurchases(BillingClient.SkuType.SUBS)
            liveData.value = iabResult?.purchasesList?.flatMap { purchase ->
                purchase.skus.map { sku -> sku to purchase.purchaseToken }
            }?.toMap()
        }
    }

    /**
     * Each call returns a new LiveData instance with its own listener.
     */
    open fun productDetails(sku: String): LiveData<SkuDetails2> {
        return SkuDetailsLiveData(sku, this)
    }

    /**
     * Same mapping as querySubscriptions, over in-app purchases.
     */
    open fun queryProducts(skuIds: List<String>): LiveData<Map<String, String>> {
        return PurchaseManager.Defaults.liveUpdates(this) { liveData ->
            val iabResult =
                billingClient?.connection?.client?.queryPurchases(BillingClient.SkuType.INAPP)

            liveData.value = iabResult?.purchasesList?.flatMap { purchase ->
                purchase.skus.map { sku -> sku to purchase.purchaseToken }
            }?.toMap()
        }
    }

    open fun subscriptionDetails(sku: String): LiveData<SkuDetails2> {
        return SubscriptionDetailsLiveData(sku, this)
    }

    /**
     * Queries subscription details for one SKU when it gains an active observer, and again on each
     * listener notification while active.
     */
    class SubscriptionDetailsLiveData(private val sku: String, private val app: BillingApplication) :
        MutableLiveData<SkuDetails2>() {
        /**
         * Kept in a field so onInactive can remove this exact instance; a fresh lambda would not
         * be equal to it.
         */
        private val listener: (InitStep) -> Unit = {
            Log.d("gplay", "listener fired")
            updateSkuDetails()
        }

        private fun updateSkuDetails() {
            Log.d("gplay", "updateSkuDetails $sku")

            val params =
                SkuDetailsParams.newBuilder().setSkusList(listOf(sku))
            app.billingClient?.connection?.client?.querySkuDetailsAsync(
                params.setType(
                    BillingClient.SkuType.SUBS
                ).build(), SubscriptionDetailsResponseListener(sku, this)
            )
        }

        /**
         * The listener is added before the query, so a refresh notification arriving meanwhile
         * triggers another query.
         */
        override fun onActive() {
            Log.d("gplay", "onActive")
            app.listeners.add(listener)
            updateSkuDetails()
            super.onActive()
        }

        override fun onInactive() {
            Log.d("gplay", "onInactive")
            app.listeners.remove(listener)
            super.onInactive()
        }

        class SubscriptionDetailsResponseListener(
            private val sku: String,
            private val liveData: SubscriptionDetailsLiveData
        ) :
            SkuDetailsResponseListener {
            /**
             * The BillingResult is not checked. A value is published only when the list is
             * non-null and holds the requested SKU; otherwise the current value stays unchanged.
             */
            override fun onSkuDetailsResponse(
                result: BillingResult,
                detailsList: MutableList<SkuDetails>?
            ) {
                if (detailsList != null) {

                    val detail = detailsList.firstOrNull { it.sku == sku }

                    if (detail != null) {
                        val skuDetails = SkuDetails2(
                            detail.sku,
                            detail.title,
                            detail.description,
                            detail.type,
                            detail.price,
                            detail.originalPrice,
                            try {
                                // Currency.getInstance throws for codes that are not ISO 4217, and
                                // the catch falls back to the raw code. The symbol depends on the
                                // default locale, so "EUR" may give "€" or "EUR".
                                Currency.getInstance(detail.priceCurrencyCode)?.symbol
                                    ?: detail.priceCurrencyCode
                            } catch (t: Throwable) {
                                detail.priceCurrencyCode
                            },
                            detail.priceAmountMicros,
                            detail.subscriptionPeriod,
                            detail.freeTrialPeriod,
                            detail.introductoryPrice,
                            detail.introductoryPricePeriod
                        )
                        // Uses setValue, so this callback has to run on the main thread.
                        liveData.value = skuDetails
                    }
                }
            }
        }
    }

    /**
     * Same lifecycle as SubscriptionDetailsLiveData, but queries in-app SKU details.
     */
    class SkuDetailsLiveData(private val sku: String, private val app: BillingApplication) :
        MutableLiveData<SkuDetails2>() {
        private val listener: (InitStep) -> Unit = {
            Log.d("gplay", "listener fired")
            updateSkuDetails()
        }

        private fun updateSkuDetails() {
            Log.d("gplay", "updateSkuDetails $sku")

            val params =
                SkuDetailsParams.newBuilder().setSkusList(listOf(sku))
            app.billingClient?.connection?.client?.querySkuDetailsAsync(
                params.setType(
                    BillingClient.SkuType.INAPP
                ).build(), ProductDetailsResponseListener(sku, this)
            )
        }

        override fun onActive() {
            Log.d("gplay", "onActive")
            app.listeners.add(listener)
            updateSkuDetails()
            super.onActive()
        }

        override fun onInactive() {
            Log.d("gplay", "onInactive")
            app.listeners.remove(listener)
            super.onInactive()
        }

        /**
         * Same mapping as SubscriptionDetailsResponseListener, including the currency-symbol
         * fallback.
         */
        class ProductDetailsResponseListener(private val sku: String, private val liveData: SkuDetailsLiveData) :
            SkuDetailsResponseListener {
            override fun onSkuDetailsResponse(result: BillingResult, detailsList: MutableList<SkuDetails>?) {
                if (detailsList != null) {

                    val detail = detailsList.firstOrNull { it.sku == sku }

                    if (detail != null) {
                        val skuDetails = SkuDetails2(
                            detail.sku,
                            detail.title,
                            detail.description,
                            detail.type,
                            detail.price,
                            detail.originalPrice,
                            try {
                                Currency.getInstance(detail.priceCurrencyCode)?.symbol
                                    ?: detail.priceCurrencyCode
                            } catch (t: Throwable) {
                                detail.priceCurrencyCode
                            },
                            detail.priceAmountMicros,
                            detail.subscriptionPeriod,
                            detail.freeTrialPeriod,
                            detail.introductoryPrice,
                            detail.introductoryPricePeriod
                        )
                        liveData.value = skuDetails
                    }
                }
            }
        }
    }

    /**
     * Consumes only the first returned purchase whose SKU list contains sku; an empty list
     * consumes nothing.
     */
    class QueryPurchasesListener(
        private val sku: String,
        private val app: BillingApplication
    ) : PurchasesResponseListener {
        override fun onQueryPurchasesResponse(
            result: BillingResult,
            purchases: MutableList<Purchase>
        ) {
            Log.d("gplay", "onQueryPurchasesResponse $result $purchases")

            purchases.firstOrNull { it.skus.contains(sku) }?.let {
                // Consuming the token lets Play sell the same in-app item again.
                app.billingClient?.connection?.client?.consumeAsync(
                    ConsumeParams.newBuilder().setPurchaseToken(it.purchaseToken).build(),
                    ConsumeListener()
                )
            }
        }

        /**
         * Only logs the outcome; no event is published and no listener is notified.
         */
        class ConsumeListener : ConsumeResponseListener {
            override fun onConsumeResponse(
                result: BillingResult,
                something: String
            ) {
                Log.d("gplay", "onConsumeResponse $result $something")
            }

        }

    }


}
