// Stand-in for the Mapbox Places plugin (a search service, not served here): its search screen
// takes a query of coordinates, "latitude, longitude", and returns that place.
package com.mapbox.mapboxsdk.plugins.places.autocomplete

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.plugins.places.autocomplete.model.PlaceOptions

object PlaceAutocomplete {
    class IntentBuilder {
        private var accessToken: String? = null

        fun accessToken(token: String) = apply { accessToken = token }
        /**
         * Options are ignored here; the plugin applies colour, result limit and view mode to its
         * screen.
         */
        fun placeOptions(options: PlaceOptions) = this
        fun build(activity: Activity): Intent = Intent(activity, PlaceSearchActivity::class.java)
    }

    /** The place for a query, or null when it names no coordinates. */
    fun search(query: String): Feature? {
        val parts = query.split(",").map { it.trim().toDoubleOrNull() }
        val lat = parts.getOrNull(0) ?: return null
        val lng = parts.getOrNull(1) ?: return null
        if (parts.size != 2 || lat !in -90.0..90.0 || lng !in -180.0..180.0) return null
        return Feature.fromGeometry(Point.fromLngLat(lng, lat)).also { it.addStringProperty("place_name", query) }
    }

    @JvmStatic
    fun getPlace(data: Intent?): Feature = Feature.fromJson(data!!.getStringExtra("place")!!)
}

class PlaceSearchActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val input = EditText(this).apply {
            hint = "latitude, longitude"
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            isSingleLine = true
        }
        input.setOnEditorActionListener { _, _, _ ->
            PlaceAutocomplete.search(input.text.toString())?.let {
                setResult(RESULT_OK, Intent().putExtra("place", it.toJson()))
                finish()
            }
            true
        }
        setContentView(input)
    }
}
