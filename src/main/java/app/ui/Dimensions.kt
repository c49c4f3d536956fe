/*
 * Converts sp to pixels through scaledDensity, adding half a pixel.
 */
package app.ui

import android.content.Context

fun spToPx(sp: Float, context: Context): Float {
    return sp * context.resources.displayMetrics.scaledDensity + 0.5f
}
