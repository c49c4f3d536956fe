// Stand-in for the Mapbox Maps SDK (see com/mapbox/mapboxsdk/Mapbox.kt).
package com.mapbox.mapboxsdk.camera

import com.mapbox.mapboxsdk.geometry.LatLng

/**
 * Keeps only target and zoom, whereas Mapbox also has bearing and tilt.
 */
class CameraPosition(val target: LatLng, val zoom: Double) {
    class Builder {
        private var target = LatLng(0.0, 0.0)
        private var zoom = 0.0

        fun target(target: LatLng) = apply { this.target = target }
        fun zoom(zoom: Double) = apply { this.zoom = zoom }
        fun build() = CameraPosition(target, zoom)
    }
}

class CameraUpdate(val position: CameraPosition)

object CameraUpdateFactory {
    @JvmStatic
    fun newCameraPosition(position: CameraPosition) = CameraUpdate(position)
}
