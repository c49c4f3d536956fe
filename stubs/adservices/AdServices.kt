// Stand-in for the ad SDK's service registry (see com/google/android/gms/internal/ads/AdsInternals.kt).
package adservices

import android.util.Log
import com.google.android.gms.ads.internal.util.n0_2

object AdServices {
    /** Reports the ads' errors to the log. */
    class Reporter {
        fun c(): Any = "Ads"

        fun t(throwable: Throwable, where: String) {
            Log.e("Ads", where, throwable)
        }
    }

    private val util = n0_2()
    private val reporter = Reporter()

    @JvmStatic
    fun getUtil() = util

    @JvmStatic
    fun getReporter() = reporter
}
