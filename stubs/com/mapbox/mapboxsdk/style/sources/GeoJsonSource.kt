// Stand-in for the Mapbox Maps SDK (see com/mapbox/mapboxsdk/Mapbox.kt).
package com.mapbox.mapboxsdk.style.sources

class GeoJsonSource(val id: String)
