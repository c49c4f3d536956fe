/*
 * Sends Firebase Analytics events without parameters and decides from a locale's country whether
 * it counts as metric.
 */
package app.ui

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.Locale

fun Context.logEvent(event: String) {
    FirebaseAnalytics.getInstance(this).logEvent(event, Bundle())
}

/**
 * Both functions compile to a static logEvent(Context, String), so this JVM name avoids a
 * signature clash.
 */
@JvmName("logEventFor")
fun logEvent(context: Context, event: String) = context.logEvent(event)

// countries treated as using imperial units
fun Locale.isMetric(): Boolean {
    return !arrayOf("US", "GB").contains(country.uppercase())
}
