// Stand-in for the leku location picker (not served here): it returns the location it was started
// with, as "latitude" and "longitude", and cancels when it was given none.
package com.schibstedspain.leku

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.android.gms.maps.model.LatLng

class LocationPickerActivity : Activity() {
    class Builder {
        private var location: LatLng? = null

        fun withLocation(location: LatLng) = apply { this.location = location }
        /**
         * This stub ignores the key, which leku uses for its place search.
         */
        fun withGooglePlacesApiKey(key: String) = this
        fun withGeolocApiKey(key: String) = this
        fun withLegacyLayout() = this

        fun build(context: Context): Intent = Intent(context, LocationPickerActivity::class.java).apply {
            location?.let { putExtra("latitude", it.latitude).putExtra("longitude", it.longitude) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.hasExtra("latitude") && intent.hasExtra("longitude")) {
            setResult(RESULT_OK, Intent().putExtras(intent))
        } else {
            setResult(RESULT_CANCELED)
        }
        finish()
    }
}
