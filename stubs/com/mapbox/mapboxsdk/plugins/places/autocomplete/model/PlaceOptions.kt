// Stand-in for the Mapbox Places plugin (not served here; see PlaceAutocomplete.kt).
package com.mapbox.mapboxsdk.plugins.places.autocomplete.model

class PlaceOptions private constructor(val backgroundColor: Int, val limit: Int, val viewMode: Int) {
    class Builder {
        private var backgroundColor = 0
        private var limit = 10

        fun backgroundColor(color: Int) = apply { backgroundColor = color }
        fun limit(limit: Int) = apply { this.limit = limit }
        fun build(viewMode: Int) = PlaceOptions(backgroundColor, limit, viewMode)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
