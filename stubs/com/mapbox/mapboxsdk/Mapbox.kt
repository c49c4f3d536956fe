// Stand-in for the Mapbox Maps SDK 9 (a map renderer whose native library does not load here): the
// map keeps a camera and a style in memory, turns taps into coordinates and calls its callbacks;
// it draws no tiles.
package com.mapbox.mapboxsdk

import android.content.Context

object Mapbox {
    @JvmStatic
    fun getInstance(context: Context, accessToken: String?) = this
}
