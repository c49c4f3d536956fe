// Stand-in for the Mapbox Maps SDK (see com/mapbox/mapboxsdk/Mapbox.kt).
package com.mapbox.mapboxsdk.maps

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdate
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.LocationComponent
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import kotlin.math.pow

fun interface OnMapReadyCallback {
    fun onMapReady(mapboxMap: MapboxMap)
}

/** Holds what is added to the map's style. */
class Style(val uri: String) {
    val images = HashMap<String, Bitmap>()
    val sources = ArrayList<GeoJsonSource>()
    val layers = ArrayList<SymbolLayer>()

    fun addImage(name: String, image: Bitmap) {
        images[name] = image
    }

    fun addSource(source: GeoJsonSource) {
        sources.add(source)
    }

    fun addLayer(layer: SymbolLayer) {
        layers.add(layer)
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }
}

class MapboxMap internal constructor(context: Context) {
    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }

    private val clickListeners = ArrayList<OnMapClickListener>()

    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0.0)
        private set

    var style: Style? = null
        private set

    val locationComponent = LocationComponent(context)

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.position
    }

    fun easeCamera(update: CameraUpdate, durationMs: Int) = moveCamera(update)

    /**
     * The style is loaded and the callback runs before this returns, whereas Mapbox loads the
     * style asynchronously and calls back later.
     */
    fun setStyle(uri: String, onLoaded: Style.OnStyleLoaded) {
        val loaded = Style(uri)
        style = loaded
        onLoaded.onStyleLoaded(loaded)
    }

    fun addOnMapClickListener(listener: OnMapClickListener) {
        clickListeners.add(listener)
    }

    /**
     * Every listener is called whatever it returns, whereas in Mapbox a listener that returns true
     * stops the rest.
     */
    internal fun click(point: LatLng) = clickListeners.forEach { it.onMapClick(point) }
}

/**
 * A map view: a tap becomes the coordinates under it (an equirectangular view around the camera
 * target) and goes to the map's click listeners.
 */
class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val map = MapboxMap(context)

    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Any lift counts as a tap here, even after a drag, and there are no pan or zoom gestures,
        // unlike Mapbox.
        if (event.action == MotionEvent.ACTION_UP && width > 0 && height > 0) {
            val scale = 2.0.pow(map.cameraPosition.zoom)
            val target = map.cameraPosition.target
            val lng = target.longitude + (event.x - width / 2.0) / width * 360.0 / scale
            val lat = target.latitude - (event.y - height / 2.0) / height * 180.0 / scale
            map.click(LatLng(lat.coerceIn(-90.0, 90.0), ((lng + 540.0) % 360.0) - 180.0))
        }
        return true
    }

    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onLowMemory() {}
    fun onDestroy() {}
    fun onSaveInstanceState(outState: Bundle) {}
}
