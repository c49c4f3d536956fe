package location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import com.mapbox.mapboxsdk.geometry.LatLng
import fi.jalriria.localdating.MainApplication

/**
 * The device's location, and the one the app has stored.
 */
object LocationHelper {

    /** The stored location, or null when there is none. */
    fun getSavedLocation(context: Context): LatLng? {
        val details = (context.applicationContext as MainApplication).userDetails
        // One coordinate alone counts as no location.
        if (!details.hasKey("lat") || !details.hasKey("lng")) return null
        // Stored as floats, so only about seven significant digits survive.
        return LatLng(details.getFloat("lat").toDouble(), details.getFloat("lng").toDouble())
    }

    /** Where the map starts: the stored location, if there is one. */
    fun curLngLat(context: Context): LatLng? = getSavedLocation(context)

    /**
     * Gives the newest known fix at once, or else the next one a provider reports. The caller
     * checks the location permission first.
     */
    @SuppressLint("MissingPermission")
    fun requestLocation(context: Context, onLocation: (Location) -> Unit) {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only enabled providers are asked.
        val providers = manager.getProviders(true)
        // The newest fix across providers wins, whatever its accuracy.
        val known = providers.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        if (known != null) {
            onLocation(known)
            return
        }
        // With no enabled provider, onLocation is never called.
        providers.firstOrNull()?.let { provider ->
            manager.requestLocationUpdates(provider, 0L, 0f, object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    // Removed before the callback so only one fix is delivered.
                    manager.removeUpdates(this)
                    onLocation(location)
                }

                @Deprecated("Deprecated in Java")
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
                override fun onProviderEnabled(provider: String) {}
                override fun onProviderDisabled(provider: String) {}
            }, Looper.getMainLooper())
        }
    }
}
