/*
 * Robolectric tests that drive MainActivity through the profile screens against an in-process
 * DatingServer, then check both the UI and what the server recorded. Each test first calls deck(),
 * which launches the activity and returns the offers fragment. screen() and tap() then act on
 * whatever that activity currently shows, so they depend on activity having been set.
 * TestHost.settle() follows each interaction so queued work finishes before any assertion, and
 * @After stops the server.
 */
package fi.jalriria.localdating

import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import app.ui.DeleteProfileFragment
import app.ui.FetchGiftAction
import app.ui.OffersFragment
import com.google.firebase.auth.FirebaseAuth
import com.yuyakaido.android.cardstackview.CardStackView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.server.DatingServer

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    /**
     * Started in a field initializer, so each test method gets its own server, because JUnit
     * builds a new instance of the class per test.
     */
    private val server: DatingServer = TestHost.start()
    private val app = TestHost.app
    /**
     * Set only by deck(); calling screen() or tap() before it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: MainActivity

    @After
    fun stop() = server.stop()

    /**
     * Returns the fragment currently shown by activity, so its type changes as the tests navigate.
     */
    private fun screen() = TestHost.screen(activity)

    private fun tap(id: Int) = TestHost.tap(activity, id)

    /** A registered user past the tutorial, on the deck. */
    private fun deck(): OffersFragment {
        activity = TestHost.launch()
        return screen() as OffersFragment
    }

    /** Taps the top card, which opens its profile. */
    private fun OffersFragment.openTopCard() {
        // The view holder is taken at the layout manager's top position, so the click hits the
        // card on top; the !! fails the test if that card has not been laid out.
        view!!.findViewById<CardStackView>(R.id.card_stack_view).findViewHolderForAdapterPosition(stackLayoutManager.topPosition)!!.itemView.performClick()
        TestHost.settle()
    }

    @Test
    fun profileFromTheDeckShowsTheOfferAndItsLikeAnswersIt() {
        val deck = deck()
        // Captured before opening, so the profile's fields and the like can be checked against the
        // same offer.
        val offer = deck.currentOffer()!!
        deck.openTopCard()
        assertTrue(screen() is ProfileFragment)
        val profile = screen().view!!
        assertEquals(offer.name, profile.findViewById<TextView>(R.id.name).text.toString())
        assertEquals(offer.age.toString(), profile.findViewById<TextView>(R.id.age).text.toString())
        assertEquals(offer.description, profile.findViewById<TextView>(R.id.bio).text.toString())
        // On the profile the secondary button acts as the like; the server stores the answer under
        // the offer's id in the account's likes.
        tap(R.id.secondary_button)
        assertEquals("like", server.profileOfAccount("tester")!!.likes[offer.id])
    }

    @Test
    fun reportFromAProfileReachesTheServerAndRemovesTheCard() {
        val deck = deck()
        val offer = deck.currentOffer()!!
        deck.openTopCard()
        tap(R.id.report_button)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog's text field is found by searching its decor view tree.
        val input = TestHost.findInput(dialog.window!!.decorView)!!
        input.setText("Fake photos")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestHost.settle()
        assertTrue(server.reports.toString(), "offers/${offer.id}: Fake photos" in server.reports)
        assertTrue(screen() is OffersFragment)
        // The safe call allows an empty deck after removal; the test passes as long as the
        // reported offer is no longer on top.
        assertNotEquals(offer.id, deck.currentOffer()?.id)
    }

    @Test
    fun deletingWithAReasonSignsOutAndTheNextStartIsOnboarding() {
        val deck = deck()
        // Local helper, run twice, that picks reason_9 with free text; the server records this as
        // "reason_9@" followed by the text.
        fun delete() {
            shadowOf(activity).clickMenuItem(R.id.menu_delete_profile)
            TestHost.settle()
            assertTrue(screen() is DeleteProfileFragment)
            screen().view!!.findViewById<CheckBox>(R.id.reason_9).isChecked = true
            screen().view!!.findViewById<EditText>(R.id.edt_other).setText("Met someone")
            tap(R.id.btn_delete_profile)
            TestHost.settle()
        }
        val ownId = app.userDetails.getString("profile_id")
        // without the gift, the user is offered another chance first
        delete()
        assertEquals("profiles/$ownId: reason_9@Met someone", server.reports.last())
        // The first deletion still starts onboarding but leaves the Firebase user signed in.
        assertNotNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(DatingOnboardingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // The gift is fetched through bg, off the main thread; after it the same deletion signs
        // the user out.
        TestHost.bg { FetchGiftAction(app, app.itemStore, deck).invoke() }
        TestHost.settle()
        delete()
        assertNull(FirebaseAuth.getInstance().currentUser)
        // A fresh MainActivity stands for the next app start, which, with no user, routes to
        // onboarding.
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestHost.settle()
        assertEquals(DatingOnboardingActivity::class.java.name, shadowOf(next).nextStartedActivity.component?.className)
    }

    @Test
    fun deletingOfflineAsksForTheConnectionAndKeepsTheUser() {
        deck()
        // Stopping the server before the deletion makes the request fail as if offline.
        server.stop()
        shadowOf(activity).clickMenuItem(R.id.menu_delete_profile)
        TestHost.settle()
        tap(R.id.btn_delete_profile)
        TestHost.settle()
        // No exception may escape to TestHost.uncaught; the failure should surface only as the
        // toast.
        assertEquals(listOf<Throwable>(), TestHost.uncaught)
        assertEquals("Are you connected to internet?", ShadowToast.getTextOfLatestToast())
        assertNotNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun updateDetailsOpensTheWizardAtThePageNamed() {
        deck()
        shadowOf(activity).clickMenuItem(R.id.menu_delete_profile)
        TestHost.settle()
        // the toolbar's back leaves the screen
        activity.findViewById<View>(R.id.toolbar).performClick()
        TestHost.settle()
        assertTrue(screen() is OffersFragment)
        shadowOf(activity).clickMenuItem(R.id.menu_delete_profile)
        TestHost.settle()
        tap(R.id.btn_update_details)
        assertTrue(screen() is UpdateDetailsFragment)
        // The update button opens the wizard pager directly at page index 7.
        assertEquals(7, screen().view!!.findViewById<ViewPager>(R.id.wizardPager).currentItem)
    }
}
