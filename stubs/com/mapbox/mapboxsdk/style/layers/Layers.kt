// Stand-in for the Mapbox Maps SDK (see com/mapbox/mapboxsdk/Mapbox.kt).
package com.mapbox.mapboxsdk.style.layers

class PropertyValue<T>(val name: String, val value: T)

object PropertyFactory {
    @JvmStatic fun iconImage(value: String) = PropertyValue("icon-image", value)
    @JvmStatic fun visibility(value: String) = PropertyValue("visibility", value)
    @JvmStatic fun iconAllowOverlap(value: Boolean) = PropertyValue("icon-allow-overlap", value)
    @JvmStatic fun iconIgnorePlacement(value: Boolean) = PropertyValue("icon-ignore-placement", value)
}

/**
 * Properties are only stored here and nothing is drawn, unlike a Mapbox SymbolLayer.
 */
class SymbolLayer(val id: String, val sourceId: String) {
    val properties = ArrayList<PropertyValue<*>>()

    fun withProperties(vararg values: PropertyValue<*>) = apply { properties.addAll(values) }
}
