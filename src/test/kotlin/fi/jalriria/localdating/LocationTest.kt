/*
 * Covers the location flow of a registered user who has no location yet. It checks that a picked
 * point is posted and stored, that refused or interrupted permission prompts are handled, that the
 * permission state survives activity recreation, and how the MapBox picker activity returns a
 * point. Each test gets its own DatingServer at construction and stops it in stop. After every
 * step that starts asynchronous work, TestHost.settle drains it before the assertions.
 */
package fi.jalriria.localdating

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import app.ui.LocationPickerFragment
import com.mapbox.mapboxsdk.maps.MapView
import fi.jalriria.nogplay.MapBoxLocationPickerActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.server.DatingServer

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    private val server: DatingServer = TestHost.start()

    @After
    fun stop() = server.stop()

    @Test
    fun pickedPointIsPostedAndStored() {
        // located = false leaves the user without a server location, so MainActivity is expected
        // to open LocationPickerFragment.
        TestHost.register(located = false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestHost.settle()
        val picker = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as LocationPickerFragment
        // The picker's answer is fed straight to the fragment, carrying lat and lng extras.
        picker.onActivityResult(8101, Activity.RESULT_OK, Intent().putExtra("lat", 60.2).putExtra("lng", 24.9))
        TestHost.settle()
        val profile = server.profileOfAccount("tester")!!
        // Coordinates are compared within 0.001 degrees.
        assertEquals(60.2, profile.lat!!, 0.001)
        assertEquals(24.9, profile.lng!!, 0.001)
        assertTrue(TestHost.app.hasServerLocation())
        // Once the location is stored, the screen must move on to the deck.
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is app.ui.OffersFragment)
    }

    @Test
    fun refusedPermissionsLeadToTheExplanation() {
        TestHost.register(located = false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestHost.settle()
        // the location screen asked for the permissions; the user refuses, and Android will not ask again
        val asked = shadowOf(activity).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.ACCESS_COARSE_LOCATION))
        // Every permission is answered with -1, which is PERMISSION_DENIED.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { -1 })
        TestHost.settle()
        // The explanation is the DialogResultFragment shown under the "dialog-fragment" tag,
        // titled with permissions_required.
        val dialog = activity.supportFragmentManager.findFragmentByTag("dialog-fragment") as app.ui.DialogResultFragment
        assertEquals(activity.getString(R.string.permissions_required), dialog.requireArguments().getString("title"))
    }

    @Test
    fun permissionRequestSurvivesRecreation() {
        TestHost.register(located = false)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        TestHost.settle()
        // The setup activity's state is saved into a Bundle, and a fresh activity is created from
        // it. permissionExplanations must compare equal element by element.
        val state = Bundle().also { controller.saveInstanceState(it) }
        val restored = Robolectric.buildActivity(MainActivity::class.java).create(state).get()
        assertArrayEquals(controller.get().permissionExplanations, restored.permissionExplanations)
    }

    @Test
    fun afterAnInterruptedPromptOrTheSettingsTheScreenAsksAgain() {
        TestHost.register(located = false)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        TestHost.settle()
        // an interrupted prompt answers with empty arrays
        var asked = shadowOf(activity).lastRequestedPermission
        // Empty arrays, as from an interrupted prompt. After a pause and resume, a new request
        // must be issued rather than the old one remaining the last.
        activity.onRequestPermissionsResult(asked.requestCode, arrayOf(), IntArray(0))
        controller.pause().resume()
        TestHost.settle()
        assertNotSame(asked, shadowOf(activity).lastRequestedPermission)
        // refused for good: the explanation's button opens the settings, and back from there the screen asks again
        asked = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { -1 })
        TestHost.settle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("dialog-fragment") as app.ui.DialogResultFragment
        (dialog.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestHost.settle()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // Returning from settings, shown here as pause and resume, must trigger a fresh permission
        // request.
        controller.pause().resume()
        TestHost.settle()
        assertNotSame(asked, shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun mapTapMovesThePinAndSelectReturnsIt() {
        val controller = Robolectric.buildActivity(MapBoxLocationPickerActivity::class.java).setup()
        val activity = controller.get()
        TestHost.settle()
        // without the location permission, the picker asks for it
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        val map = activity.findViewById<MapView>(R.id.mapView)
        // The map is given an explicit 400 by 400 layout so that the touch at (300, 100) lands
        // inside it.
        map.layout(0, 0, 400, 400)
        val now = SystemClock.uptimeMillis()
        // A single ACTION_UP at one point stands for a tap on the map.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 300f, 100f, 0))
        activity.findViewById<Button>(R.id.selectLocationButton).performClick()
        val result = shadowOf(activity).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // Only the signs of the returned point are checked: lat must be nonzero and lng positive.
        assertNotEquals(0.0, result.getDoubleExtra("lat", 0.0))
        assertTrue(result.getDoubleExtra("lng", 0.0) > 0.0)
    }
}
