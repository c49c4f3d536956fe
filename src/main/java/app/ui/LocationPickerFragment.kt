/*
 * Obtains a location for the user, either through the location permissions and location settings
 * or by a place picked by hand on a map. On each resume it checks permissions through the host
 * ActivityBase, then requests them, asks the application for location settings, or opens a picker.
 * A retry posted five seconds later, or a second resume more than five seconds after the previous
 * one, opens the picker when there is still no location. Picker results store lat and lng as
 * floats in the application's userDetails and enqueue UpdateLocationWorker. The flags
 * hasShowedHandPick, isLocationRequestPending and handPickResultReceived stop the picker from
 * opening again and stop repeat requests.
 */
package app.ui

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.schibstedspain.leku.LocationPickerActivity
import fi.jalriria.localdating.ActivityBase
import fi.jalriria.localdating.LocalDatingApplication
import fi.jalriria.localdating.MainApplication.DialogEventType
import fi.jalriria.localdating.Logger
import fi.jalriria.localdating.UpdateLocationWorker
import fi.jalriria.nogplay.MapBoxLocationPickerActivity
import location.LocationHelper
import fi.jalriria.localdating.R.string as AppStrings
import fi.jalriria.localdating.R.id as Id
import fi.jalriria.localdating.R.layout as Layout

class LocationPickerFragment : Fragment(), ProfileFlags {

    companion object {
        fun newInstance() = LocationPickerFragment()
    }

    /**
     * Saved and restored with the instance state, and cleared by isEnabled and isMatched.
     */
    private var requestedPermission = false
    /**
     * Set just before permissions are requested; while true, retryResolveLocation does nothing.
     * Cleared by isEnabled and isMatched.
     */
    var isLocationRequestPending = false
    /**
     * Inflated root, used by resolveLocation to find the title, description and progress views;
     * null if the root is not a ViewGroup, which silently skips those updates.
     */
    var container: ViewGroup? = null
        private set
    /**
     * Null until the first onResume completes; openPicker sets Long.MAX_VALUE, which makes the
     * elapsed-time check in resolveLocation negative.
     */
    var lastRequestTime : Long? = null
        private set

    /**
     * Created with no Looper argument, so the delayed retry runs on the looper of the thread that
     * built the fragment.
     */
    val handler = Handler()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View?
    {
        val root = LayoutInflater.from(requireContext()).inflate(Layout.fragment_location_picker, container, false)
        this.container = root as? ViewGroup
        // A missing saved state or key reads as false.
        requestedPermission = savedInstanceState?.getBoolean("requested_permission") == true
        hasShowedHandPick = savedInstanceState?.getBoolean("showed_handpick") == true
        root.findViewById<Button>(Id.pick_location_button).setOnClickListener { openPicker() }
        return root
    }

    /**
     * Subscribes to dialog events from the application; a negative answer to a dialog with request
     * code 9190 or 9192 opens the map picker, and every other event is ignored.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (context?.applicationContext as? LocalDatingApplication)?.let { application ->
            application.dialogEventListeners?.bindToLifecycle(this) { dialogEvent ->
                when (dialogEvent.type) {
                    DialogEventType.NEGATIVE -> {
                        when(dialogEvent.requestCode) {
                            // We allow map picker
                            9190,
                            9192 -> openPicker()
                            else -> {
                                // Do nothing..
                            }
                        }
                    }
                    else -> {
                        // Do nothing...
                    }
                }
            }
        }
    }

    /**
     * Once a picked location has arrived, resumes no longer re-run resolution.
     */
    override fun onResume() {
        super.onResume()
        if(!handPickResultReceived) {
            resolveLocation()
            // Stamped after resolveLocation, so the check inside compares against the previous
            // resume. On the first resume the value is null, giving an elapsed time far below zero
            // and a posted retry; a resume more than 5000 ms later opens the picker at once.
            lastRequestTime = System.currentTimeMillis()
        }
    }

    /**
     * Lives only in memory; it is not in the saved instance state, so a recreated fragment
     * resolves again on resume.
     */
    private var handPickResultReceived = false
    /**
     * Code 8100 is the Leku picker with "latitude"/"longitude" extras, and 8101 is the MapBox
     * picker with "lat"/"lng". An OK result with null data sets the flag but stores nothing.
     * Non-OK results and other codes go to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 8100 && resultCode == Activity.RESULT_OK) {
            handPickResultReceived = true
            data?.let {
                context?.let { ctx -> logEvent(ctx, "hand_picked") }
                if (it.hasExtra("latitude") && it.hasExtra("longitude")) {
                    // The 0.0 defaults cannot apply because both extras were checked; values are
                    // narrowed to Float below, keeping about seven significant digits.
                    val lat = it.getDoubleExtra("latitude", 0.00)
                    val lng = it.getDoubleExtra("longitude", 0.00)

                    (context?.applicationContext as? LocalDatingApplication)?.let { application ->
                        application.userDetails.putFloat("lat", lat.toFloat())
                        application.userDetails.putFloat("lng", lng.toFloat())
                        // Enqueued only after both coordinates are written, and only when the
                        // application is a LocalDatingApplication.
                        UpdateLocationWorker.enqueueWork()
                    }
                } else {
                    logEvent(requireContext(), "maps_invalid_location")
                    Toast.makeText(
                        requireContext(),
                        getString(AppStrings.invalid_location),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

        } else if (requestCode == 8101 && resultCode == Activity.RESULT_OK) {
            handPickResultReceived = true
            data?.let {
                context?.let { ctx -> logEvent(ctx, "mapbox hand_picked") }
                // Same handling as the 8100 branch, but using the MapBox picker's "lat"/"lng"
                // extra keys.
                if (it.hasExtra("lat") && it.hasExtra(
                        "lng")
                ) {
                    logEvent(requireContext(), "mapbox_valid_location")
                    val lat = it.getDoubleExtra("lat", 0.00)
                    val lng = it.getDoubleExtra("lng", 0.00)

                    (context?.applicationContext as? LocalDatingApplication)?.let { application ->
                        application.userDetails.putFloat("lat", lat.toFloat())
                        application.userDetails.putFloat("lng", lng.toFloat())
                        UpdateLocationWorker.enqueueWork()
                    }
                } else {
                    logEvent(requireContext(), "mapbox_invalid_location")
                    Toast.makeText(
                        requireContext(),
                        getString(AppStrings.invalid_location),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        } else {

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Runs from the five-second delayed post. It opens the picker only if no permission request is
     * pending, the picker has not been shown, the fragment is at least RESUMED and the application
     * still has no location.
     */
    private fun retryResolveLocation() {
        if(!isLocationRequestPending && !hasShowedHandPick && lifecycle.currentState.isAtLeast(
                Lifecycle.State.RESUMED
            ))  {
            val hasLocation = (context?.applicationContext as? LocalDatingApplication)?.hasLocation() == true
            if(!hasLocation) {
                openPicker()
            }
        }
    }

    /**
     * When the application already has a location, an update is enqueued before any permission
     * check. The host activity must be an ActivityBase; any other non-null activity type makes the
     * cast throw. If findMissingPermissions returns null, nothing further happens.
     */
    private fun resolveLocation() {
        context?.let { logEvent(it, "requesting_permissions_or_location") }
        if ((context?.applicationContext as? LocalDatingApplication)?.hasLocation() == true) {
            UpdateLocationWorker.enqueueWork()
        }
        (activity as ActivityBase?)?.let { activityBase ->
            activityBase.findMissingPermissions(
                arrayOf(
                    ACCESS_FINE_LOCATION,
                    ACCESS_COARSE_LOCATION
                )
            )?.let { missingPermissions ->
                val title = container?.findViewById<TextView>(Id.title)
                val description = container?.findViewById<TextView>(Id.description)
                val progress = container?.findViewById<ProgressBar>(Id.progress)
                // The branch depends on the coarse permission only; with only fine missing, the
                // code takes the resolving path below.
                if (missingPermissions.contains(ACCESS_COARSE_LOCATION)) {
                    context?.let { logEvent(it, "missing_location_permissions") }
                    context?.let { logEvent(it, "requesting_permissions") }
                    Logger.logDebug("LocalDating", "missing permissions, requesting em")
                    title?.setText(AppStrings.location_permission_missing_title)
                    description?.setText(AppStrings.location_permission_missing_description)
                    progress?.visibility = View.INVISIBLE

                    // If we have already an location do not allow user to pick it
                    if (((context?.applicationContext as? LocalDatingApplication)?.hasLocation()
                            != true)&&(ACCESS_FINE_LOCATION in activityBase.deniedPermissions) && !hasShowedHandPick) {
                        openPicker()
                    } else if (ACCESS_FINE_LOCATION !in activityBase.deniedPermissions && ACCESS_COARSE_LOCATION !in activityBase.deniedPermissions) {
                        // Set before the request so that a delayed retry cannot open the picker
                        // meanwhile.
                        isLocationRequestPending = true
                        activityBase.requestMissingPermissions(
                            mapOf(
                                ACCESS_FINE_LOCATION to getString(AppStrings.location_permission_rationale),
                                ACCESS_COARSE_LOCATION to getString(AppStrings.location_permission_rationale)
                            ))
                    }
                } else {
                    context?.let {logEvent(it, "has_permissions") }
                    Logger.logDebug("LocalDating", "got permission, resolving location instead")
                    title?.setText(AppStrings.resolving_location_title)
                    description?.setText(AppStrings.resolving_location_description)
                    progress?.visibility = View.VISIBLE
                    (context?.applicationContext as? LocalDatingApplication)?.let { application ->
                        application.userDetails.recordRequest("last_location_update_request")
                        application.requestLocationSettings()
                        val requestTime = lastRequestTime
                        // If we have no location, we retry and after a timeout if no location we
                        // allow user to pick it
                        if(!hasShowedHandPick) {
                            // A null time becomes Long.MAX_VALUE, so the difference is negative
                            // and the retry is posted; e.g. a previous resume 6000 ms ago gives
                            // 6000 > 5000 and opens the picker immediately.
                            if ((System.currentTimeMillis() - (requestTime
                                    ?: Long.MAX_VALUE)) > 5000L) {
                                context?.let { logEvent(it, "show_hand_pick") }
                                openPicker()
                            } else {
                                handler.postDelayed({
                                    retryResolveLocation()
                                }, 5000L)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only these two flags are kept; the pending request, the result flag and the timestamp start
     * fresh after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("requested_permission", requestedPermission)
        outState.putBoolean("showed_handpick", hasShowedHandPick)
        super.onSaveInstanceState(outState)
    }


    /**
     * Clears the pending flags so that resolution can request again; it always reports enabled.
     */
    override fun isEnabled(): Boolean {
        requestedPermission = false
        isLocationRequestPending = false
        return true
    }

    /**
     * Set only by openPicker and restored from saved state; once true, no timeout, retry or denial
     * opens the picker again automatically.
     */
    var hasShowedHandPick = false
        private set

    /**
     * Marks the picker as shown before launching. It uses the Leku picker on Lollipop and later
     * when isPlayServicesAvailable is true, centred on the saved location if there is one, and
     * otherwise the MapBox picker. Results return through onActivityResult as 8100 or 8101.
     */
    private fun openPicker() {
        hasShowedHandPick = true
        lastRequestTime = Long.MAX_VALUE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && requireContext().isPlayServicesAvailable()) {
            LocationHelper.getSavedLocation(
                requireContext()
            )?.let { latLng ->
                LocationPickerActivity.Builder().withLocation(
                    com.google.android.gms.maps.model.LatLng(
                        latLng.latitude,
                        latLng.longitude
                    )
                ).withGooglePlacesApiKey(getString(AppStrings.google_api_key))
                    .withLegacyLayout()
                    .withGeolocApiKey(getString(AppStrings.google_api_key))
                    .build(requireContext()).let { intent ->
                        intent.putExtra("enable_location_permission_request", false)
                        startActivityForResult(intent, 8100)
                    }
            } ?: run {
                LocationPickerActivity.Builder().withGooglePlacesApiKey(getString(AppStrings.google_api_key))
                    .withLegacyLayout()
                    .withGeolocApiKey(getString(AppStrings.google_api_key))
                    .build(requireContext()).let { intent ->
                        intent.putExtra("enable_location_permission_request", false)
                        startActivityForResult(intent, 8100)
                    }
            }
        } else {
            startActivityForResult(
                Intent(
                    requireContext(),
                    MapBoxLocationPickerActivity::class.java
                ), 8101
            )
        }

    }

    /**
     * Clears the pending flags and runs resolution again at once, without waiting for the next
     * resume.
     */
    override fun isMatched(): Boolean {
        requestedPermission = false
        Logger.logDebug("LocalDating", "got permission - trying to resolve location")
        isLocationRequestPending = false
        resolveLocation()
        return true
    }


}
