/*
 * Runs the billing application logic in a minimal TestBillingApp. Two lists, filled by listeners
 * registered in init, record whatever is published on purchaseEvents and eventQueue, so each test
 * can compare what arrived and in what order. Purchase calls post their results to the main
 * looper, which the tests drain with shadowOf(...).idle() before asserting. The tests cover
 * purchases without a Play Store, signature rejection, direct success publishing and
 * lifecycle-bound listeners.
 */
package billing

import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import fi.jalriria.iap.ProductType
import fi.jalriria.iap.PurchaseEventType
import fi.jalriria.iap.QueueEventListeners
import inappbilling.BillingManager
import inappbilling.PurchaseInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The smallest app a BillingApplication needs, as the real Application subclasses it. */
class TestBillingApp : BillingApplication() {
    /**
     * Each overridden member supplies the least the base class asks for; "item" is listed both as
     * a product SKU and as an in-app SKU.
     */
    override val purchaseEvents = QueueEventListeners<PurchaseResult>()
    override val activityProvider = ActivityProvider()
    override val publicKey = ""
    override val storeId = "test"
    override fun getSubscriptionSkus() = listOf("sub")
    override fun getProductSkus() = listOf("item")
    override fun getInAppSkus() = listOf("item")
    override fun onCreate() {
        // activityProvider is registered before super.onCreate runs, so it is already in place for
        // anything the base class sets up there.
        registerActivityLifecycleCallbacks(activityProvider)
        super.onCreate()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = TestBillingApp::class)
class BillingApplicationTest {
    private val app = RuntimeEnvironment.getApplication() as TestBillingApp
    private val results = ArrayList<PurchaseResult>()
    private val events = ArrayList<PurchaseEvent>()

    /**
     * The listeners are added when the test object is built, before any test body runs, so no
     * published value is missed.
     */
    init {
        app.purchaseEvents.addListener(FunctionCallback { results.add(it) })
        app.eventQueue.addListener(FunctionCallback { events.add(it) })
    }

    @Test
    fun purchaseWithoutPlayStoreEndsInAFailedResult() {
        // An activity is set up before the purchase starts, so one exists when the purchase flow
        // needs it.
        Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        app.purchase("item", 42)
        // Idling the main looper after each call runs the posted result. The results then arrive
        // in call order, carrying request codes 42 and 43, both with false.
        shadowOf(Looper.getMainLooper()).idle()
        app.subscribe("sub", 43)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(PurchaseResult(42, false), PurchaseResult(43, false)), results)
    }

    @Test
    fun purchaseFailingTheSignatureCheckIsNotDelivered() {
        // A purchase of the "sub" SKU. Its signature string is checked against each key below.
        val json = """{"orderId":"o","packageName":"fi.jalriria.localdating","productId":"sub","purchaseTime":1,
            "purchaseState":0,"purchaseToken":"tok","acknowledged":true}"""
        // Each key gets its own manager wired to the app the same way. The assertions expect
        // exactly one ERROR event per key.
        listOf("", "not a key").forEach { key ->
            val manager = BillingManager(app, listOf("item"), listOf("sub"), listOf("item"), key, false).apply {
                setUpdateHandler(app)
                connection.addInfoListener(app)
            }
            val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
            // onPurchasesUpdated is called directly with an OK result, the way the billing client
            // reports a completed purchase.
            manager.connection.onPurchasesUpdated(ok, mutableListOf(Purchase(json, "c2lnbmF0dXJl")))
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(events.none { it == success(ProductType.SUBSCRIPTION) })
        // The ERROR event has a null type and a null token, the "sub" SKU and -1; there are 2 of
        // them because there are 2 keys.
        assertEquals(2, events.count { it == PurchaseEvent(null, "sub", null, -1, PurchaseEventType.ERROR) })
    }

    @Test
    fun verifiedPurchasesPublishTheirSuccess() {
        // These calls skip the billing client. The events are compared with no looper idle in
        // between, so each call must publish its SUCCESS event synchronously, in call order.
        app.onSubscriptionPurchased(PurchaseInfo("sub", "tok"))
        app.onProductPurchased(PurchaseInfo("item", "tok"))
        assertEquals(listOf(success(ProductType.SUBSCRIPTION), success(ProductType.ITEM)), events)
    }

    @Test
    fun lifecycleBindingDeliversOnlyWhileResumed() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        val seen = ArrayList<PurchaseResult>()
        // The bound listener must receive the result published while the activity is resumed (1),
        // and not the one published after it is destroyed (2).
        app.purchaseEvents.bindToLifecycle(controller.get()) { seen.add(it) }
        app.purchaseEvents.publish(PurchaseResult(1, true))
        controller.pause().stop().destroy()
        app.purchaseEvents.publish(PurchaseResult(2, true))
        assertEquals(listOf(PurchaseResult(1, true)), seen)
    }

    /**
     * Builds the expected SUCCESS event: the SKU follows the type, and the token "tok" and -1
     * match what the app publishes.
     */
    private fun success(type: ProductType) =
        PurchaseEvent(type, if (type == ProductType.ITEM) "item" else "sub", "tok", -1, PurchaseEventType.SUCCESS)
}
