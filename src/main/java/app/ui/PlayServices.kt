/*
 * Reports whether Google Play services can be used on this device, accepting only the SUCCESS
 * result from GoogleApiAvailability.
 */
package app.ui

import android.content.Context
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

fun Context.isPlayServicesAvailable(): Boolean {
    val gms = GoogleApiAvailability.getInstance()
    return gms.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS
}
