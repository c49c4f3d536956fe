/*
 * Tests of billing: period strings, purchase tokens redeemed through the server, unpaid or badly
 * signed purchases granting nothing, deduplication of the subscription worker, and the buy wall
 * screen. The buy wall's variant is chosen through FirebaseRemoteConfig values set by the test. A
 * server is started per test instance, and @After clears the remote config values before stopping
 * it, so a variant set in one test cannot leak into the next.
 */
package fi.jalriria.localdating

import android.app.Activity
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import billing.FunctionCallback
import billing.PurchaseResult
import billing.SkuDetails2
import androidx.work.WorkManager
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.PriceChangeConfirmationListener
import com.android.billingclient.api.PriceChangeFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import inappbilling.PurchaseInfo
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import solnezo.SolneZoFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import solnezo.PeriodUnit
import standin.server.DatingServer

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    private val server: DatingServer = TestHost.start()
    private val app = TestHost.app

    @After
    fun stop() {
        // Removes any "solnezo_variant" a test stored, so later walls use their default.
        FirebaseRemoteConfig.getInstance().values.clear()
        server.stop()
    }

    @Test
    fun periodsReadAsText() {
        val resources = app.resources
        // a single unit reads as the unit, as in "4,99 €/week"; spelled out, "one week"
        assertEquals("week", PeriodUnit.toDisplayString(resources, "P1W"))
        assertEquals("one year", PeriodUnit.toDisplayString(resources, "P1Y", true))
        // Several units are joined with commas and "and", and a leading count of one is dropped:
        // P1Y2M3D reads "year, 2 months and 3 days".
        assertEquals("year, 2 months and 3 days", PeriodUnit.toDisplayString(resources, "P1Y2M3D"))
        // An empty period string reads "Undefined".
        assertEquals("Undefined", PeriodUnit.toDisplayString(resources, ""))
    }

    @Test
    fun purchaseBehindTheCheckRedeemsItsItem() {
        TestHost.register()
        // Item 2 must be absent first, so the final assertion shows that the redemption granted
        // it.
        assertTrue(!TestHost.bg { app.hasItem(2) })
        // Only tokens the server has marked paid can be redeemed; the next test sends unmarked
        // ones.
        server.markPaid("token-1")
        // what the billing connection calls once a purchase's signature checked out
        app.onProductPurchased(PurchaseInfo(app.boostSku, "token-1"))
        TestHost.settle()
        assertTrue("token-1" in server.redeemedTokens)
        assertTrue(TestHost.bg { app.hasItem(2) })
    }

    @Test
    fun tokensTheStoreDidNotPayForGrantNothing() {
        TestHost.register()
        // Collects every PurchaseResult published on purchaseEvents.
        val results = ArrayList<PurchaseResult>()
        app.purchaseEvents.addListener(FunctionCallback { results.add(it) })
        app.onProductPurchased(PurchaseInfo(app.boostSku, "unpaid-item"))
        app.onSubscriptionPurchased(PurchaseInfo(app.premiumSku, "unpaid-subscription"))
        TestHost.settle()
        assertTrue(server.redeemedTokens.isEmpty())
        assertNull(server.profileOfAccount("tester")!!.subscriptionEnd)
        assertTrue(!TestHost.bg { app.hasItem(2) } && !app.hasActiveSubscription())
        // A rejected token is reported to listeners as PurchaseResult(-1, false).
        assertTrue(PurchaseResult(-1, false) in results)
    }

    @Test
    fun subscriptionHeldByTheStoreMustPassTheSignatureCheck() {
        // A purchase in state 0 for the premium SKU with token "held"; the test expects its
        // signature argument to fail the app's check.
        val unsigned = Purchase("{\"productId\":\"${app.premiumSku}\",\"purchaseToken\":\"held\",\"purchaseState\":0}", "c2lnbmF0dXJl")
        val store = object : BillingClient() {
            override fun queryPurchases(type: String) = Purchase.PurchasesResult(BillingResult.newBuilder().build(), listOf(unsigned))
            override fun getConnectionState() = BillingClient.ConnectionState.CONNECTED
            override fun isReady() = true
            override fun isFeatureSupported(feature: String) = TODO()
            override fun launchBillingFlow(activity: Activity, params: BillingFlowParams) = TODO()
            override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) = TODO()
            override fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) = TODO()
            override fun endConnection() = TODO()
            override fun launchPriceChangeConfirmationFlow(activity: Activity, params: PriceChangeFlowParams, listener: PriceChangeConfirmationListener) = TODO()
            override fun queryPurchaseHistoryAsync(type: String, listener: PurchaseHistoryResponseListener) = TODO()
            override fun queryPurchasesAsync(type: String, listener: PurchasesResponseListener) = TODO()
            override fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) = TODO()
            override fun startConnection(listener: BillingClientStateListener) = TODO()
        }
        val connection = app.billingClient!!.connection
        // Reflection swaps the connection's private field named "client" for the stub, so renaming
        // that field breaks this test.
        connection.javaClass.getDeclaredField("client").apply { isAccessible = true }.set(connection, store)
        app.subscribeSku(app.premiumSku, 5, allowConsent = true)
        TestHost.settle()
        // No work tagged register-subscription means the held purchase was never sent on for
        // registration.
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag("register-subscription").get().isEmpty())
    }

    @Test
    fun subscriptionTokenSentTwiceIsRegisteredOnce() {
        // The first request for a SKU and token pair is built; the same pair again yields null.
        assertNotNull(RegisterSubscriptionTokenWorker.buildRequest(app, app.premiumSku, "sub-token"))
        assertNull(RegisterSubscriptionTokenWorker.buildRequest(app, app.premiumSku, "sub-token"))
    }

    @Test
    fun subscribingFromTheDeckFollowsTheStrategyToTheBuyWallAndReturnsCancelled() {
        // Every guide step is marked seen so no tutorial screen intercepts the menu.
        MainActivity.GuideStep.values().forEach { app.markGuideSeen(it) }
        TestHost.register()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestHost.settle()
        shadowOf(main).clickMenuItem(R.id.menu_subscribe)
        TestHost.settle()
        // Built from the intent MainActivity started, so SubscribeActivity gets the same extras.
        val subscribe = Robolectric.buildActivity(SubscribeActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        TestHost.settle()
        // billing answers unpaid, so the default strategy goes on to the buy wall, and then to the help pages
        val wall = shadowOf(subscribe).nextStartedActivityForResult.intent
        assertEquals(SolneZoActivity::class.java.name, wall.component?.className)
        // Cancelling the wall makes the strategy go on to the help pages; cancelling those
        // finishes SubscribeActivity with RESULT_CANCELED.
        shadowOf(subscribe).receiveResult(wall, Activity.RESULT_CANCELED, null)
        val help = shadowOf(subscribe).nextStartedActivityForResult.intent
        assertEquals(DatingOnboardingActivity::class.java.name, help.component?.className)
        shadowOf(subscribe).receiveResult(help, Activity.RESULT_CANCELED, null)
        assertTrue(subscribe.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(subscribe).resultCode)
    }

    @Test
    fun eachBuyWallVariantContinuesAndClosesFromTheControlsItShows() {
        val results = ArrayList<PurchaseResult>()
        app.purchaseEvents.addListener(FunctionCallback { results.add(it) })
        // The variant is written before each wall is built, so each new SolneZoActivity reads it
        // when it is set up.
        for (variant in listOf("1", "2")) {
            FirebaseRemoteConfig.getInstance().values["solnezo_variant"] = variant
            val wall = Robolectric.buildActivity(SolneZoActivity::class.java, SolneZoActivity.createIntent(app)).setup().get()
            TestHost.settle()
            // Empty period fields make this a lifetime option, as the last test shows for rows.
            val lifetime = SkuDetails2(app.premiumSku, "", "", "subs", "9,99 €", "9,99 €", "EUR", 0, "", "", "", "")
            (wall.supportFragmentManager.fragments.single() as? SolneZoFragment)?.subscriptionOptionsAdapter?.setSelectedDetails(
                SolneZoFragment.SubscriptionTypeSkuDetails(lifetime, lifetime, lifetime))
            // The count is taken before the touch so exactly one new result can be asserted.
            val before = results.size
            TestHost.touch(wall, wall.findViewById(R.id.submit_text))
            // billing answers unpaid, so the purchase that the control starts fails
            assertEquals(before + 1, results.size)
            // the second variant's first close only scrolls to the rest of the offer
            repeat(variant.toInt()) { TestHost.touch(wall, wall.findViewById(R.id.close_txt)) }
            assertTrue(wall.isFinishing)
            assertEquals(Activity.RESULT_CANCELED, shadowOf(wall).resultCode)
        }
    }

    @Test
    fun buyWallShowsPeriodsFromSkuDetails() {
        val wall = Robolectric.buildActivity(SolneZoActivity::class.java, SolneZoActivity.createIntent(app)).setup().get()
        TestHost.settle()
        val fragment = wall.supportFragmentManager.fragments.single { it is SolneZoFragment } as SolneZoFragment
        // Builds details with only price, subscription period and trial period filled; the other
        // strings stay empty.
        fun details(period: String, trial: String, price: String) = SkuDetails2("sku", "", "", "subs", price, price, "EUR", 0, period, trial, "", "")
        // what billing's details give: a weekly option with a trial, a lifetime one and a yearly one
        fragment.subscriptionOptionsAdapter.setSelectedDetails(SolneZoFragment.SubscriptionTypeSkuDetails(
            details("", "", "9,99 €"), details("P1W", "P3D", "4,99 €"), details("P1Y", "", "29,99 €")))
        TestHost.settle()
        val options = fragment.view!!.findViewById<RecyclerView>(R.id.subscription_options)
        val adapter = options.adapter!!
        // Each position is bound into a new view holder, so the text is read whether or not the
        // RecyclerView has laid that row out.
        val texts = (0..2).map { position ->
            adapter.createViewHolder(options, 0).also { adapter.bindViewHolder(it, position) }.itemView.findViewById<TextView>(R.id.subscription_name_txt).text.toString()
        }
        // P3D reads "3 days free", P1W reads "week", the empty period reads "Lifetime" and P1Y
        // reads "year".
        assertEquals(listOf("3 days free, then 4,99 € / week", "Lifetime: 9,99 €", "year: 29,99 €"), texts)
        val yearly = adapter.createViewHolder(options, 0).also { adapter.bindViewHolder(it, 2) }.itemView
        // The price summary names the period twice: once for the charge and once for the renewal.
        assertEquals("29,99 € for year, renewing every year", yearly.findViewById<TextView>(R.id.subscription_price_summary_txt).text.toString())
        // The only trial given, P3D on the weekly option, appears in the result title.
        assertEquals("3 days free trial - Billed by the store", fragment.view!!.findViewById<TextView>(R.id.subscription_result_title).text.toString())
    }
}
