/*
 * Drives MainActivity's swipe deck from start to finish against a DatingServer that is created for
 * each test and stopped in stop, which also clears remote-config values. The deck helper launches
 * a registered, located user through TestHost.launch and returns the OffersFragment. Taps and
 * touches go through TestHost, which settles pending work afterwards. The tests check matching, a
 * super-like that fails payment, the empty-deck countdown, the full tutorial, analytics logging
 * and how often the interstitial shows.
 */
package fi.jalriria.localdating

import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import app.ui.DialogResultFragment
import app.ui.MatchDetailFragment
import app.ui.OffersFragment
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import androidx.recyclerview.widget.RecyclerView
import com.yuyakaido.android.cardstackview.CardStackView
import com.yuyakaido.android.cardstackview.Direction
import fi.jalriria.localdating.MainActivity.GuideStep
import java.time.Duration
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
import org.robolectric.shadows.ShadowLog
import standin.server.DatingServer

@RunWith(RobolectricTestRunner::class)
class DeckTest {
    /**
     * JUnit builds a new test object for each test method, so every test starts its own server
     * here.
     */
    private val server: DatingServer = TestHost.start()
    private val app = TestHost.app
    private lateinit var activity: MainActivity

    @After
    fun stop() {
        // Remote-config values are cleared so that interstitial_interval, set by one test, does
        // not carry over into the next.
        FirebaseRemoteConfig.getInstance().values.clear()
        server.stop()
    }

    /** The deck of a registered, located user; the tutorial is already passed unless asked for. */
    private fun deck(tutorial: Boolean = false): OffersFragment {
        activity = TestHost.launch(tutorial)
        return TestHost.screen(activity) as OffersFragment
    }

    /**
     * Lets a test write deck.tap(id) while the tap still goes through the outer test's activity.
     */
    private fun OffersFragment.tap(id: Int) = TestHost.tap(this@DeckTest.activity, id)

    @Test
    fun swipingRightOnAProfileThatLikedBackMakesAMatch() {
        val deck = deck()
        // Says nope until the top card is one of the two profiles that the match assertions below
        // expect to like back.
        while (deck.currentOffer()!!.id !in setOf("elias", "oliver")) deck.tap(R.id.nope_button)
        val stack = deck.view!!.findViewById<CardStackView>(R.id.card_stack_view)
        // A drag across the full stack width to the right counts as a like swipe.
        TestHost.touch(activity, stack, stack.width.toFloat(), 0f)
        // Exactly one match must exist on the server, be stored locally and open
        // MatchDetailFragment.
        val matches = server.matchesOf(server.profileOfAccount("tester")!!.id)
        assertEquals(1, matches.size)
        assertNotNull(TestHost.bg { app.itemStore.getMatchById(matches[0].id) })
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is MatchDetailFragment)
    }

    @Test
    fun superLikeWithoutItemFailsUnpaidAndRewinds() {
        val deck = deck()
        val first = deck.currentOffer()!!.id
        // After the failed super-like the same card must be back on top, with response 0 and no
        // like on either server profile.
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
        // Three nopes empty the deck, so this user starts with three offers.
        repeat(3) { deck.tap(R.id.nope_button) }
        assertNull(deck.currentOffer())
        assertEquals(View.VISIBLE, deck.view!!.findViewById<View>(R.id.no_offers_container).visibility)
        val countdown = deck.view!!.findViewById<TextView>(R.id.new_offers_countdown).text.toString()
        // The countdown must read 3h 59min and some seconds anywhere in its text. It is passed as
        // the message, so a failure shows the actual value.
        assertTrue(countdown, Regex("3h 59min \\d+s").containsMatchIn(countdown))
    }

    @Test
    fun aNewUserWalksTheTutorialStepByStep() {
        deck(tutorial = true)
        fun view(id: Int) = activity.findViewById<View>(id)
        fun deck() = TestHost.screen(activity) as OffersFragment
        fun stack() = deck().view!!.findViewById<CardStackView>(R.id.card_stack_view)
        // Each step must be the current guide, with the overlay visible and the step's own text.
        fun showing(step: GuideStep) {
            assertEquals(step, activity.currentGuide)
            assertEquals(View.VISIBLE, view(R.id.guide_overlay).visibility)
            assertEquals(app.getString(step.textRes), activity.findViewById<TextView>(R.id.guide_text).text.toString())
        }
        // dx and dy are fractions of the stack size: (1, 0) drags one full width to the right, and
        // (0, -1) drags one full height up.
        fun swipe(dx: Float, dy: Float) = TestHost.touch(activity, stack(), dx * stack().width, dy * stack().height)
        fun back() = activity.onBackPressed().also { TestHost.settle() }

        // the first card opens only its own direction and button; the touches go through the overlay
        showing(GuideStep.NOPE_GUIDE)
        assertEquals(listOf(Direction.Left), deck().stackLayoutManager.directions)
        assertEquals(View.GONE, view(R.id.like_button).visibility)
        // A right swipe during NOPE_GUIDE is refused and the step stays the same.
        swipe(1f, 0f)
        showing(GuideStep.NOPE_GUIDE)
        swipe(-1f, 0f)
        showing(GuideStep.LIKE_GUIDE)
        swipe(1f, 0f)
        // the like card's match opens the new-match screen
        assertTrue(TestHost.screen(activity) is MatchDetailFragment)
        showing(GuideStep.KEEP_SWIPING_GUIDE)
        TestHost.touch(activity, view(R.id.btn_keep_swiping))
        showing(GuideStep.EXTRA_GUIDE)
        // During EXTRA_GUIDE the card is swiped up.
        swipe(0f, -1f)
        showing(GuideStep.MATCHES_GUIDE)
        TestHost.touch(activity, view(R.id.matches_button))
        showing(GuideStep.OPEN_MATCH_GUIDE)
        // Position 1 in the matches list is tapped, as it is in MatchesTest, where row 0 leads to
        // the likers purchase.
        TestHost.touch(activity, activity.findViewById<RecyclerView>(R.id.matches_list).findViewHolderForAdapterPosition(1)!!.itemView)
        showing(GuideStep.TYPE_MESSAGE_GUIDE)
        view(R.id.message_input).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_H))
        // Typing one key and then letting 500 ms pass on the main looper must move the guide to
        // SEND_MESSAGE_GUIDE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        showing(GuideStep.SEND_MESSAGE_GUIDE)
        TestHost.touch(activity, view(R.id.send_button))
        showing(GuideStep.GO_BACK_TO_OFFERS_GUIDE)
        back()
        // Two presses of back leave the chat and then the matches screen, returning to the deck.
        back()
        showing(GuideStep.OPEN_PROFILE_GUIDE)
        TestHost.touch(activity, stack().findViewHolderForAdapterPosition(deck().stackLayoutManager.topPosition)!!.itemView)
        assertTrue(TestHost.screen(activity) is ProfileFragment)
        back()
        // Each of the last four steps is cleared by tapping its own button.
        for ((step, button) in listOf(GuideStep.REVERSE_GUIDE to R.id.rewind_button, GuideStep.GIFT_GUIDE to R.id.gift_button,
                GuideStep.MESSAGE_GUIDE to R.id.message_button, GuideStep.BOOST_GUIDE to R.id.boostView)) {
            showing(step)
            TestHost.touch(activity, view(button))
        }
        // the normal deck, with all of its buttons
        assertNull(activity.currentGuide)
        assertEquals(View.GONE, view(R.id.guide_overlay).visibility)
        // Once the tutorial is over, the top card must no longer be a guide card.
        assertFalse(deck().currentOffer()!!.offerCause == OfferCause.GUIDE.ordinal)
        for (button in listOf(R.id.nope_button, R.id.like_button, R.id.extra_button, R.id.rewind_button, R.id.gift_button, R.id.message_button, R.id.boostView)) {
            assertEquals(View.VISIBLE, view(button).visibility)
        }
        // distinct() is used because only the set of allowed directions is compared, not repeats.
        assertEquals(listOf(Direction.Left, Direction.Right, Direction.Top), deck().stackLayoutManager.directions.distinct())
    }

    @Test
    fun aSwipeOnTheDeckReachesAnalytics() {
        ShadowLog.setLoggable("FA", Log.VERBOSE)
        deck().tap(R.id.nope_button)
        // Analytics' own thread records it
        fun logged() = ShadowLog.getLogsForTag("FA").any { it.msg.startsWith("Logging event: origin=app,name=swipe,") }
        // The log is polled up to 50 times, 100 ms apart, about 5 s in all, because the event is
        // written from another thread.
        repeat(50) { if (!logged()) Thread.sleep(100) }
        assertTrue(logged())
    }

    @Test
    fun interstitialComesAfterTheSetNumberOfSwipes() {
        // With an interval of 2, the first nope shows nothing and the second must lead to the
        // trial offer.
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
