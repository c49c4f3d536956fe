/*
 * Lets the user pick a spot on a Mapbox map and returns it to the caller with RESULT_OK as "lat"
 * and "lng" double extras. onCreate sets up the SDK and asks the MapView for its map, onMapReady
 * stores the map, places the camera and loads a style, and the style callback wires the search
 * button, location component, centred pin, hidden marker layer, tap-to-recentre and the select
 * button. The chosen spot is the camera target under a pin fixed at the view's centre, so every
 * camera move changes the answer. Search results come back through onActivityResult, location
 * permission goes through PermissionsManager and onPermissionResult, and lifecycle callbacks are
 * forwarded to the MapView.
 */
package fi.jalriria.nogplay

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.plugins.places.autocomplete.model.PlaceOptions
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.android.core.permissions.PermissionsManager
import fi.jalriria.localdating.R.drawable as Drawables
import fi.jalriria.localdating.R.id as Ids
import fi.jalriria.localdating.R.layout as Layouts
import location.LocationHelper
import fi.jalriria.localdating.R.string as Strings
import com.mapbox.mapboxsdk.plugins.places.autocomplete.PlaceAutocomplete

class MapBoxLocationPickerActivity : AppCompatActivity(), PermissionsListener, OnMapReadyCallback {

    /**
     * The helpers live in the companion, so they take the activity as a parameter and reach its
     * private members through it.
     */
    companion object {

        /**
         * The request code 1412 is the one onActivityResult checks, so the two must change
         * together. The search list is limited to 10 results.
         */
        private fun launchPlaceAutocomplete(activity: MapBoxLocationPickerActivity, view: View) {

            val intent = PlaceAutocomplete.IntentBuilder()
                    .accessToken(activity.getString(Strings.mapboxAccessToken))
                    .placeOptions(
                            PlaceOptions.builder().backgroundColor(Color.parseColor("#EEEEEE")).limit(10).build(2)
                    )
                    .build(activity)
            activity.startActivityForResult(intent, 1412);
        }

        /**
         * Runs only once the style has loaded, so every step here can rely on both the map and the
         * style. The pin is a plain view centred over the MapView rather than a map symbol, so it
         * stays put while the map moves beneath it; that is why the result is read from the camera
         * target.
         */
        private fun setupMapStyle(activity: MapBoxLocationPickerActivity, mapboxMap: MapboxMap, style: Style) {
            activity.setupSearchButton()

            activity.enableLocationComponent(style);

            // Add the marker image to the center of the map
            val pin = ImageView(activity)
            pin.setImageResource(Drawables.markerPin)

            val params = 	FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
            pin.layoutParams = params

            activity.mapView?.apply {
                addView(pin)
            }

            // Add the symbol layer icon to map for future use
            activity.addDroppedMarkerLayer(style)

            // Center the camera on the point passed to the map listener
            mapboxMap.addOnMapClickListener { point ->
                moveCameraToPoint(mapboxMap, point)
            }

            activity.findViewById<Button>(Ids.selectLocationButton).setOnClickListener { view ->
                confirmLocationSelection(activity, mapboxMap, view)
            }

        }

        /**
         * Keeps the current zoom, so a tap at zoom 14 recentres on the tapped point at zoom 14.
         * Returning true marks the click as handled.
         */
        private fun moveCameraToPoint(mapboxMap: MapboxMap, point: LatLng) : Boolean {
            mapboxMap.moveCamera( CameraUpdateFactory.newCameraPosition(
                    CameraPosition.Builder()
                            .target(point)
                            .zoom(mapboxMap.cameraPosition.zoom)
                            .build()
            ))
            return true
        }

        /**
         * The camera target sits under the centred pin and is returned under the keys "lat" and
         * "lng", which callers must read. finish() closes the picker straight after the result is
         * set.
         */
        private fun confirmLocationSelection(activity: MapBoxLocationPickerActivity, mapboxMap: MapboxMap, view: View) {
            val intent = Intent()
            Log.d("mapbox", "cameraPosition ${mapboxMap.cameraPosition.target.latitude}, ${mapboxMap.cameraPosition.target.longitude}")
            intent.putExtra("lat", mapboxMap.cameraPosition.target.latitude)
            intent.putExtra("lng", mapboxMap.cameraPosition.target.longitude)
            activity.setResult(Activity.RESULT_OK, intent)
            activity.finish()
        }
      }

    /**
     * Set in onCreate and used by the lifecycle forwards; it is null before then, hence the safe
     * calls.
     */
    private var mapView: MapView? = null
    /**
     * Created only when permissions are missing; onRequestPermissionsResult hands the system
     * result to it.
     */
    private var permissionsManager: PermissionsManager? = null
    /**
     * Assigned in onMapReady before the style loads; the methods that read it do nothing before
     * the map is ready.
     */
    private var mapboxMap: MapboxMap? = null

    /**
     * Reads this.mapboxMap, so it works only after onMapReady has stored it. It is called from the
     * style callback and again from onPermissionResult after a grant. The component is activated
     * with the loaded style before it is enabled and configured.
     */
    @SuppressLint("MissingPermission")
    private fun enableLocationComponent(style: Style) {
        // Check if permissions are enabled
        if (PermissionsManager.areLocationPermissionsGranted(this)) {

            // Get an instance of the component
            val locationComponent = mapboxMap?.locationComponent

            if (locationComponent != null) {
                // Activate with options
                locationComponent.activateLocationComponent(
                        LocationComponentActivationOptions.builder(this, style).build())

                val lastLocation = locationComponent.lastKnownLocation

                if (lastLocation != null) {
                    CameraUpdateFactory.newCameraPosition(
                            CameraPosition.Builder()
                                    .target(LatLng(lastLocation.latitude, lastLocation.longitude))
                                    .zoom(15.0)
                                    .build()
                    )
                }

                // Enable to make component visible
                locationComponent.setLocationComponentEnabled(true)

                locationComponent.setCameraMode(24)

                locationComponent.setRenderMode(18)
            }
        } else {
            // Without permission the manager asks for it; onPermissionResult re-runs this method
            // once access is granted.
            permissionsManager = PermissionsManager(this)
            permissionsManager?.requestLocationPermissions(this)
        }
    }

    /**
     * Registers an icon image, an empty GeoJSON source and a symbol layer that draws that image
     * for the source's features, linked by the shared id strings. The layer starts hidden and
     * ignores collisions with other symbols, so once it is made visible, a feature put in the
     * source draws whatever it overlaps.
     */
    private fun addDroppedMarkerLayer(style: Style) {
        style.addImage("dropped-icon-image", BitmapFactory.decodeResource(resources, Drawables.markerPin))
        style.addSource(GeoJsonSource("dropped-marker-source-id"))
        style.addLayer(SymbolLayer("DROPPED_MARKER_LAYER_ID",
                "dropped-marker-source-id").withProperties(
                PropertyFactory.iconImage("dropped-icon-image"),
                PropertyFactory.visibility("none"),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true)
        ))
    }

    /**
     * Called from the style callback, so search works only after the style has loaded.
     */
    private fun setupSearchButton() {

        val button = findViewById<View>(Ids.searchButton)


        button.setOnClickListener { view -> launchPlaceAutocomplete(this, view) }
    }

    /**
     * Shows the explanation as a long toast when the permission manager reports that the request
     * needs explaining.
     */
    override fun onExplanationNeeded(permissionsToExplain: MutableList<String>) {
        Toast.makeText(this, Strings.permissionExplanation, Toast.LENGTH_LONG).show()

    }

    /**
     * The map is stored first because the style callback leads to enableLocationComponent, which
     * reads the field. When LocationHelper returns null, the start falls back to the map's current
     * target, and zoom 2.0 shows a wide area until the user zooms in.
     */
    override fun onMapReady(mapboxMap: MapboxMap) {
        this.mapboxMap = mapboxMap

        val startPos = LocationHelper.curLngLat(this) ?: mapboxMap.cameraPosition.target

        mapboxMap.moveCamera( CameraUpdateFactory.newCameraPosition(
                CameraPosition.Builder()
                        .target(startPos)
                        .zoom(2.0)
                        .build()
        ))

        mapboxMap.setStyle("mapbox://styles/mapbox/streets-v11"){ style ->
            setupMapStyle(this, mapboxMap, style)
        }

    }

    /**
     * Acts only on a successful search with request code 1412, and only once the map has a loaded
     * style. The place's point geometry becomes the target, eased over 4000 ms to zoom 14.0.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 1412) {

            val feature = PlaceAutocomplete.getPlace(data)

            val style = mapboxMap?.style
            if (style != null) {
                mapboxMap?.easeCamera(
                        CameraUpdateFactory.newCameraPosition(
                                CameraPosition.Builder()
                                        .target(LatLng((feature.geometry() as Point).latitude(), (feature.geometry() as Point).longitude()))
                                        .zoom(14.0)
                                        .build()
                        ),
                        4000
                )
            }
        }
    }

    /**
     * Mapbox.getInstance runs before setContentView so the SDK holds the access token before the
     * layout's MapView is inflated. The MapView gets onCreate with the saved state before
     * getMapAsync, and onMapReady carries on the setup.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Mapbox.getInstance(this, getString(Strings.mapboxAccessToken))

        setContentView(Layouts.locationPicker)

        val mapView = findViewById<MapView>(Ids.mapView)
        mapView.onCreate(savedInstanceState)
        mapView.getMapAsync(this)

        this.mapView = mapView


    }

    /**
     * This and the lifecycle overrides below pass each callback on to the MapView, which needs
     * them to manage its rendering and resources.
     */
    override fun onDestroy() {
        super.onDestroy()

        mapView?.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView?.onLowMemory()
    }

    override fun onPause() {
        super.onPause()
        mapView?.onPause()
    }

    /**
     * Passes the system result to the permissions manager, which reports the outcome through
     * onPermissionResult.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionsManager!!.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
    }

    /**
     * Saves the map view's state into the bundle that onCreate later passes back to
     * mapView.onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView!!.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        mapView?.onStart()
    }

    override fun onStop() {
        super.onStop()
        mapView?.onStop()
    }

    /**
     * After a grant, retries enabling the location component with the loaded style. If no style
     * has loaded yet, nothing happens here, and the style callback enables it later. A denial
     * changes nothing.
     */
    override fun onPermissionResult(granted: Boolean) {
        if (granted) {
            mapboxMap?.style?.let { style ->
                enableLocationComponent(style)
            }
        }
    }
}
