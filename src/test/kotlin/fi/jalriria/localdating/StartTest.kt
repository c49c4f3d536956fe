/*
 * Checks where MainActivity sends a user at launch: without a signed-in user it starts
 * DatingOnboardingActivity, and for a registered user it shows OffersFragment in its fragment
 * container.
 */
package fi.jalriria.localdating

import android.app.Activity
import androidx.fragment.app.Fragment
import app.ui.OffersFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.server.DatingServer

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private var server: DatingServer? = null

    @After
    fun stop() {
        server?.stop()
    }

    /**
     * Reads the fragment shown in the main container, or null if none is attached.
     */
    private fun root(activity: MainActivity): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

    @Test
    fun firstStartWithoutUserReachesOnboarding() {
        // The server starts with no signed-in user, so launch must go to onboarding.
        server = TestHost.start(signedIn = false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestHost.settle()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(DatingOnboardingActivity::class.java.name, next.component?.className)
    }

    @Test
    fun registeredLocatedUserStartsOnTheDeck() {
        server = TestHost.start()
        TestHost.register()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestHost.settle()
        assertTrue(root(activity) is OffersFragment)
        assertEquals(false, activity.isFinishing)
        assertTrue(activity is Activity)
    }
}
