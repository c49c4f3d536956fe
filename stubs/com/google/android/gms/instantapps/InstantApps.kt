// Stand-in for Play Instant (not served here): the app runs installed, never as an instant app, so
// there is no install prompt to show.
package com.google.android.gms.instantapps

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build

object InstantApps {
    @JvmStatic
    fun isInstantApp(context: Context): Boolean =
        Build.VERSION.SDK_INT >= 26 && context.packageManager.isInstantApp

    /** Starts the full app's intent, as the prompt would once installed. */
    @JvmStatic
    fun showInstallPrompt(activity: Activity, postInstallIntent: Intent, requestCode: Int, referrer: String?) {
        activity.startActivityForResult(postInstallIntent, requestCode)
    }
}
