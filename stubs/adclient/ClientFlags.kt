// Stand-in for the ad client's flag store and services (see com/google/android/gms/internal/ads/AdsInternals.kt).
package adclient

import com.google.android.gms.internal.ads.aj0
import com.google.android.gms.internal.ads.uw

object ClientFlags {
    class Store {
        fun b(flag: uw): Any = flag.e()
    }

    private val store = Store()

    @JvmStatic
    fun getStore() = store
}

object ClientServices {
    @JvmStatic
    fun getUtil() = aj0
}
