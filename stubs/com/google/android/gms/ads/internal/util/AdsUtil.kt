// Stand-in for the Mobile Ads SDK's internal utilities that ads/core calls (see AdsInternals.kt):
// the API level helpers past Android 8, a dismissable dialog's target, and the shared utility.
@file:Suppress("ClassName")

package com.google.android.gms.ads.internal.util

import ads.core.ApiLevel26Compat
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import java.net.URL

/** API 28 and later. */
open class p0_2 : ApiLevel26Compat()

/** API 30 and later. */
class q0_2 : p0_2()

/** What a dialog's buttons dismiss. */
open class m_2 {
    var dismissed = false
        private set

    fun r() {
        dismissed = true
    }
}

class n0_2 {
    companion object {
        /** Whether web views, and so cookies, are unavailable here. */
        @JvmStatic
        fun b(): Boolean = false

        @JvmStatic
        @Suppress("DEPRECATION")
        fun O(windowManager: WindowManager): DisplayMetrics = DisplayMetrics().also { windowManager.defaultDisplay.getMetrics(it) }

        @JvmStatic
        fun U(context: Context, permission: String): Boolean =
            context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

        @JvmStatic
        fun h(context: Context, tag: String, message: String) {
            Log.d(tag, message)
        }

        /** The image at the address. */
        @JvmStatic
        fun l(uri: Uri): Any? = URL(uri.toString()).openStream().use { BitmapFactory.decodeStream(it) }

        @JvmStatic
        fun i(source: Any?, throwable: Throwable) {
            Log.e("Ads", "$source", throwable)
        }
    }
}
