// Stand-in for the Mapbox Maps SDK (see com/mapbox/mapboxsdk/Mapbox.kt).
package com.mapbox.mapboxsdk.geometry

data class LatLng(val latitude: Double, val longitude: Double)
