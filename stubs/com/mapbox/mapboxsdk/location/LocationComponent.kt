// Stand-in for the Mapbox Maps SDK (see com/mapbox/mapboxsdk/Mapbox.kt): the device's last known
// location, from the platform's location service.
package com.mapbox.mapboxsdk.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.mapbox.mapboxsdk.maps.Style

class LocationComponentActivationOptions private constructor(val context: Context, val style: Style) {
    class Builder(private val context: Context, private val style: Style) {
        fun build() = LocationComponentActivationOptions(context, style)
    }

    companion object {
        @JvmStatic
        fun builder(context: Context, style: Style) = Builder(context, style)
    }
}

class LocationComponent(private val context: Context) {
    var isActivated = false
        private set
    var isLocationComponentEnabled = false
        private set

    fun activateLocationComponent(options: LocationComponentActivationOptions) {
        isActivated = true
    }

    val lastKnownLocation: Location?
        @SuppressLint("MissingPermission")
        get() = (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).let { manager ->
            manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        }

    fun setLocationComponentEnabled(enabled: Boolean) {
        isLocationComponentEnabled = enabled
    }

    /**
     * Camera and render modes are ignored here, whereas Mapbox uses them to follow the user and
     * draw the location puck.
     */
    fun setCameraMode(mode: Int) {}

    fun setRenderMode(mode: Int) {}
}
