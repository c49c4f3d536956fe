package fi.jalriria.localdating

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.SeekBar
import androidx.exifinterface.media.ExifInterface
import com.firebase.ui.auth.SignInActivity
import com.google.firebase.auth.FirebaseAuth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.server.DatingServer
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WizardTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh server and fresh
     * TestHost state, and stop() shuts that server down after the test.
     */
    private val server: DatingServer = TestHost.start()
    private val app = TestHost.app
    private lateinit var activity: MainActivity

    @After
    fun stop() = server.stop()

    /**
     * Sets the activity field that the other helpers and tests read, so it must run before them;
     * gives null when the screen shown is not a UserDetailsFragment.
     */
    private fun open(): UserDetailsFragment? {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestHost.settle()
        return activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as? UserDetailsFragment
    }

    /**
     * Throws if the pager has not built that page's view yet, through pages!! and rootView!!.
     */
    private fun UserDetailsFragment.page(index: Int): View = pages!![index].rootView!!

    /**
     * Runs only the main looper and not the work threads, so any server effect of the tap is not
     * there yet when this returns.
     */
    private fun UserDetailsFragment.tap(index: Int, id: Int) {
        page(index).findViewById<View>(id).performClick()
        TestHost.idle()
    }

    /** The description, then the pages after it as a woman looking for men, to the end. */
    private fun UserDetailsFragment.finishFromDescription(description: String) {
        // Page 5 takes the description, 6 the own gender and 8 the wanted one; 7 and 9 keep their
        // current age range and distance.
        page(5).findViewById<EditText>(R.id.textInput).setText(description)
        tap(5, R.id.continueButton)
        tap(6, R.id.womanButton)
        tap(7, R.id.continueButton)
        tap(8, R.id.manButton)
        tap(9, R.id.continueButton)
        // Lets the workers started by the last page reach the server before the caller reads it.
        TestHost.settle()
    }

    /** An image that is not all one colour: a light face on a dark ground. */
    private fun drawnPhoto(name: String) = File(app.filesDir, name).also { file ->
        val image = java.awt.image.BufferedImage(40, 40, java.awt.image.BufferedImage.TYPE_INT_RGB)
        // The rest of the 40 by 40 image stays black, so it holds two colours.
        image.createGraphics().apply { color = java.awt.Color(240, 200, 170); fillOval(8, 4, 24, 32) }
        javax.imageio.ImageIO.write(image, "png", file)
    }

    @Test
    fun newUserSignsInFromTheStartAndFillsEveryPage() {
        // Signed out, MainActivity starts the onboarding, and that start is read back on the next
        // lines.
        FirebaseAuth.getInstance().signOut()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = main.get()
        TestHost.settle()
        // the onboarding's sign-in button opens the sign-in stand-in, which signs a new user in
        val onboarding = Robolectric.buildActivity(DatingOnboardingActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        TestHost.settle()
        onboarding.findViewById<Button>(R.id.first_button).performClick()
        val signIn = shadowOf(onboarding).nextStartedActivityForResult.intent
        Robolectric.buildActivity(SignInActivity::class.java, signIn).setup()
        shadowOf(onboarding).receiveResult(signIn, Activity.RESULT_OK, null)
        assertTrue(onboarding.isFinishing)
        // Pausing and resuming MainActivity plays the return from the onboarding; after it the
        // container holds the registration wizard.
        main.pause().resume()
        TestHost.settle()
        // the wizard is the signed-in user's: its name and email are filled in
        val user = FirebaseAuth.getInstance().currentUser!!
        val wizard = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as RegistrationFragment
        wizard.tap(0, R.id.continueButton)
        assertEquals(user.displayName, wizard.page(1).findViewById<EditText>(R.id.textInput).text.toString())
        wizard.tap(1, R.id.continueButton)
        // DatePicker months start at zero, so 4 is May. The age check below is a lower bound, so
        // it keeps holding as time passes.
        wizard.page(2).findViewById<DatePicker>(R.id.datePicker).updateDate(1990, 4, 1)
        wizard.tap(2, R.id.continueButton)
        assertEquals(user.email, wizard.page(3).findViewById<EditText>(R.id.emailInput).text.toString())
        wizard.tap(3, R.id.continueButton)
        // the photo page opens the chooser; a drawn photo passes the face check
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(drawnPhoto("me.png"))))
        // Settle is repeated with pauses so that work a single settle does not wait for has time
        // to finish before the candidate is read.
        repeat(20) { TestHost.settle(); Thread.sleep(50) }
        // single() also fails the test unless exactly one candidate was stored.
        assertEquals(true, app.userDetails.getCandidateList("profile_images_candidates")!!.single().valid)
        wizard.tap(4, R.id.actionButton)
        wizard.finishFromDescription("Sauna and long walks")
        // The server keys profiles by the sign-in account's uid.
        val profile = server.profileOfAccount(user.uid)!!
        assertEquals(user.displayName, profile.name)
        assertEquals("Sauna and long walks", profile.description)
        // Genders travel as ordinals of Gender.
        assertEquals(Gender.FEMALE.ordinal, profile.gender)
        assertEquals(Gender.MALE.ordinal, profile.matchGender)
        assertEquals(user.email, profile.email)
        assertTrue(profile.age >= 35)
        assertEquals(1, profile.photos.size)
        // A photo entry made only of letters and digits cannot be the local file Uri, whose scheme
        // and path hold ':' and '/', so it is an id the server gave back.
        assertTrue(server.profile(profile.id) != null && profile.photos[0].all { it.isLetterOrDigit() })
    }

    @Test
    fun changeEmailOnTheDeckPromptOpensTheEmailPage() {
        // launch() registers with an email, and the deck then shows a prompt whose second action
        // is the change-mail button.
        val main = TestHost.launch()
        val change = main.findViewById<Button>(R.id.prompt_action_2)
        assertEquals(app.getString(R.string.change_mail), change.text.toString())
        change.performClick()
        TestHost.settle()
        val wizard = TestHost.screen(main) as UpdateDetailsFragment
        // Index 3 of the wizard's pager is the email page.
        assertEquals(3, wizard.view!!.findViewById<DeactivatedViewPager>(R.id.wizardPager).currentItem)
    }

    @Test
    fun editingOnePageSendsOnlyThatChange() {
        TestHost.register()
        // Snapshot of the fields a description edit must leave as registered;
        // finishFromDescription passes through the gender pages with the same choices.
        val before = server.profileOfAccount("tester")!!.let { listOf(it.name, it.gender, it.matchGender, it.minAge, it.maxAge) }
        open()
        // Opens the update wizard at the description page; open() only puts MainActivity on
        // screen.
        activity.showUpdateDetails(5)
        TestHost.settle()
        val wizard = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as UserDetailsFragment
        assertTrue(wizard is UpdateDetailsFragment)
        wizard.finishFromDescription("New description")
        val profile = server.profileOfAccount("tester")!!
        assertEquals("New description", profile.description)
        assertEquals(before, listOf(profile.name, profile.gender, profile.matchGender, profile.minAge, profile.maxAge))
        // Finishing the update wizard takes it off the screen.
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) !is UserDetailsFragment)
    }

    @Test
    fun pageRules() {
        // The US locale makes the distance page show miles.
        Locale.setDefault(Locale.US)
        TestHost.register()
        open()
        activity.showUpdateDetails(6)
        TestHost.settle()
        val wizard = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as UserDetailsFragment
        val pager = wizard.view!!.findViewById<DeactivatedViewPager>(R.id.wizardPager)
        // the gender page completes on either choice, even the one already stored
        wizard.tap(6, R.id.womanButton)
        assertEquals(7, pager.currentItem)
        // the age range: a left pin over the age cap drops to it, and a short range widens to the minimum gap
        val bar = wizard.page(7).findViewById<ReleaseListenerRangeBar>(R.id.rangeBar)
        // Index 0 of the bar is age 18. In the RangeBar shown, the ACTION_UP at x 0 moves no pin,
        // since only down and move events do. The second of main-looper time lets any delayed
        // adjustment run before the pins are read.
        fun release(left: Int, right: Int): Pair<Int, Int> {
            bar.setRangePinsByIndices(left - 18, right - 18)
            bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
            shadowOf(android.os.Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
            return Pair(18 + bar.getLeftIndex(), 18 + bar.getRightIndex())
        }
        // Pins at 40 and 42 end at 30 and 42: only the left pin moves down.
        assertEquals(Pair(30, 42), release(40, 42))
        // A range of 20 to 22, a gap of 2, widens to 20 to 28, a gap of 8, by moving the right
        // pin.
        assertEquals(Pair(20, 28), release(20, 22))
        wizard.tap(7, R.id.continueButton)
        // Continue stores the pins as ages, not as indices.
        assertEquals(20, app.userDetails.getInt("age_range_min"))
        assertEquals(28, app.userDetails.getInt("age_range_max"))
        // the distance shows miles in the US and is stored in kilometres
        wizard.tap(8, R.id.manButton)
        // The progress is set directly, without a touch. The stored value is checked as 160.9 km,
        // which is 100 miles at 1.609 km a mile, within 0.5.
        wizard.page(9).findViewById<SeekBar>(R.id.seekBar).progress = 100 - 7
        wizard.tap(9, R.id.continueButton)
        assertEquals(160.9f, app.userDetails.getFloat("distance_max"), 0.5f)
    }

    @Test
    fun photoWithoutFaceFailsTheCheckAndExifRotates() {
        val wizard = open()!!
        // With no registration done, open() finds the wizard, and continue on pages 0 to 3 reaches
        // the photo page.
        repeat(4) { wizard.tap(it, R.id.continueButton) }
        // the photo page asks for a photo through the chooser; a picked image without a face fails the check
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        val picked = File(app.filesDir, "face.jpg")
        // An all-black 40 by 20 JPEG: nothing in it can pass as a face.
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(40, 20, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", picked)
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        repeat(20) { TestHost.settle(); Thread.sleep(50) }
        val candidate = app.userDetails.getCandidateList("profile_images_candidates")!!.single()
        // A failed candidate is stored under the picked Uri itself.
        assertEquals(Uri.fromFile(picked).toString(), candidate.image)
        assertEquals(false, candidate.valid)
        // A failed check keeps the pager on the photo page.
        assertEquals(4, wizard.view!!.findViewById<DeactivatedViewPager>(R.id.wizardPager).currentItem)
        // a photo that EXIF says is turned arrives as a turned copy
        ExifInterface(picked).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()) }.saveAttributes()
        wizard.page(4).findViewById<View>(R.id.actionButton).performClick()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        TestHost.settle()
        // the add button adds the new photo beside the failed one, as a turned copy
        val images = app.userDetails.getCandidateList("profile_images_candidates")!!.map { it.image }
        assertEquals(2, images.size)
        assertEquals(Uri.fromFile(picked).toString(), images[0])
        // The second candidate has a different Uri: a turned copy, not the picked file.
        assertNotEquals(Uri.fromFile(picked).toString(), images[1])
    }
}
