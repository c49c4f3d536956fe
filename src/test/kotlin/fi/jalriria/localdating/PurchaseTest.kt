package fi.jalriria.localdating

import inappbilling.PurchaseInfo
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
    fun stop() = server.stop()

    @Test
    fun periodsReadAsText() {
        val resources = app.resources
        // a single unit reads as the unit, as in "4,99 €/week"; spelled out, "one week"
        assertEquals("week", PeriodUnit.toDisplayString(resources, "P1W"))
        assertEquals("one year", PeriodUnit.toDisplayString(resources, "P1Y", true))
        assertEquals("year, 2 months and 3 days", PeriodUnit.toDisplayString(resources, "P1Y2M3D"))
        assertEquals("Undefined", PeriodUnit.toDisplayString(resources, ""))
    }

    @Test
    fun purchaseBehindTheCheckRedeemsItsItem() {
        TestHost.register()
        assertTrue(!TestHost.bg { app.hasItem(2) })
        // what the billing connection calls once a purchase's signature checked out
        app.onProductPurchased(PurchaseInfo(app.boostSku, "token-1"))
        TestHost.settle()
        assertTrue("token-1" in server.redeemedTokens)
        assertTrue(TestHost.bg { app.hasItem(2) })
    }

    @Test
    fun subscriptionTokenSentTwiceIsRegisteredOnce() {
        assertNotNull(RegisterSubscriptionTokenWorker.buildRequest(app, app.premiumSku, "sub-token"))
        assertNull(RegisterSubscriptionTokenWorker.buildRequest(app, app.premiumSku, "sub-token"))
    }
}
