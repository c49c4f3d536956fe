package fi.jalriria.localdating

import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import app.ui.DialogResultFragment
import app.ui.MatchDetailFragment
import app.ui.OffersFragment
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.yuyakaido.android.cardstackview.CardStackView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.server.DatingServer

@RunWith(RobolectricTestRunner::class)
class DeckTest {
    private val server: DatingServer = TestHost.start()
    private val app = TestHost.app
    private lateinit var activity: MainActivity

    @After
    fun stop() {
        FirebaseRemoteConfig.getInstance().values.clear()
        server.stop()
    }

    /** The deck of a registered, located user; the tutorial is already passed unless asked for. */
    private fun deck(tutorial: Boolean = false): OffersFragment {
        activity = TestHost.launch(tutorial)
        return TestHost.screen(activity) as OffersFragment
    }

    private fun OffersFragment.tap(id: Int) = TestHost.tap(this@DeckTest.activity, id)

    private fun OffersFragment.drag(towardsRight: Boolean) {
        val stack = view!!.findViewById<CardStackView>(R.id.card_stack_view)
        val x = stack.width / 2f
        val to = if (towardsRight) stack.width.toFloat() else 0f
        for ((action, at) in listOf(MotionEvent.ACTION_DOWN to x, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to)) {
            stack.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at, stack.height / 2f, 0))
        }
        TestHost.settle()
    }

    @Test
    fun swipingRightOnAProfileThatLikedBackMakesAMatch() {
        val deck = deck()
        while (deck.currentOffer()!!.id !in setOf("elias", "oliver")) deck.tap(R.id.nope_button)
        deck.drag(towardsRight = true)
        val matches = server.matchesOf(server.profileOfAccount("tester")!!.id)
        assertEquals(1, matches.size)
        assertNotNull(TestHost.bg { app.itemStore.getMatchById(matches[0].id) })
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is MatchDetailFragment)
    }

    @Test
    fun superLikeWithoutItemFailsUnpaidAndRewinds() {
        val deck = deck()
        val first = deck.currentOffer()!!.id
        deck.tap(R.id.extra_button)
        assertEquals(first, deck.currentOffer()!!.id)
        assertEquals(0, TestHost.bg { app.itemStore.getOfferById(first)!!.response })
        assertTrue(server.profile(first)!!.likes.isEmpty() && server.profileOfAccount("tester")!!.likes.isEmpty())
        // billing answers unpaid here: the purchase fails and leads to the buy pages
        assertEquals(DatingOnboardingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun emptyDeckShowsTheCountdown() {
        val deck = deck()
        repeat(3) { deck.tap(R.id.nope_button) }
        assertNull(deck.currentOffer())
        assertEquals(View.VISIBLE, deck.view!!.findViewById<View>(R.id.no_offers_container).visibility)
        val countdown = deck.view!!.findViewById<TextView>(R.id.new_offers_countdown).text.toString()
        assertTrue(countdown, Regex("3h 59min \\d+s").containsMatchIn(countdown))
    }

    @Test
    fun firstGuideAcceptsOnlyItsOwnDirection() {
        val deck = deck(tutorial = true)
        val nope = MainActivity.GuideStep.NOPE_GUIDE
        assertEquals(nope.name, deck.currentOffer()!!.id)
        deck.drag(towardsRight = true)
        deck.tap(R.id.like_button)
        assertEquals(nope.name, deck.currentOffer()!!.id)
        assertFalse(app.hasSeenGuide(nope))
        deck.drag(towardsRight = false)
        assertTrue(app.hasSeenGuide(nope))
        assertEquals(MainActivity.GuideStep.LIKE_GUIDE.name, deck.currentOffer()!!.id)
    }

    @Test
    fun interstitialComesAfterTheSetNumberOfSwipes() {
        FirebaseRemoteConfig.getInstance().values["interstitial_interval"] = "2"
        val deck = deck()
        fun trialOffered() = activity.supportFragmentManager.fragments.any { it is DialogResultFragment }
        deck.tap(R.id.nope_button)
        assertFalse(trialOffered())
        deck.tap(R.id.nope_button)
        // the ad shows, and its dismissal offers the ad-free trial
        assertTrue(trialOffered())
    }
}
