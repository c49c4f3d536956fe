/*
 * Checks four parts of the ads core under Robolectric: a bucket histogram, the choice of ApiCompat
 * class by SDK level, chunked verbose logging, and UrlRequest delivery into a listener whose get()
 * returns the result. Each test builds its own subject. Only the logging test changes shared
 * state, and it resets that state in a finally block.
 */
package ads.core

import android.util.Log
import com.google.android.gms.ads.internal.util.p0_2
import com.google.android.gms.ads.internal.util.q0_2
import com.google.android.gms.internal.ads.k8_2
import com.google.android.gms.internal.ads.xy
import com.google.android.gms.internal.ads.yj0
import com.google.android.gms.internal.ads.zzakm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.ExecutionException

@RunWith(RobolectricTestRunner::class)
class AdsCoreTest {
    @Test
    fun histogramCountsOverlappingBucketsAndHasNoShareWithoutSamples() {
        // The buckets overlap on purpose, so their counts can add up to more than the number of
        // samples.
        val histogram = BucketBuilder().add("high", 50.0, 100.0).add("low", 0.0, 60.0).add("all", 0.0, 100.0).build()
        // Before any sample, every bucket must report count 0 and a NaN share rather than a share
        // of 0.
        assertTrue(histogram.snapshot().all { it.count == 0 && it.percent.isNaN() })
        // Trace: 10 falls in low and all, and 55 falls in all three. 80 falls in high and all. 100
        // sits on the upper bound of high and all and is counted in neither, yet it still counts
        // toward the total of 4. That gives low 2/4 = 0.5, all 3/4 = 0.75 and high 2/4 = 0.5, so
        // the upper bound is exclusive.
        listOf(10.0, 55.0, 80.0, 100.0).forEach { histogram.addSample(it) }
        // buckets are kept by their lower bound, the narrower first; a sample counts in every bucket it falls in
        assertEquals(
            listOf(BucketStat("low", 0.0, 60.0, 0.5, 2), BucketStat("all", 0.0, 100.0, 0.75, 3), BucketStat("high", 50.0, 100.0, 0.5, 2)),
            histogram.snapshot())
    }

    @Test
    fun apiCompatFollowsTheSdkLevel() {
        // Each level expects the class at the same position in the first list. So 25 expects the
        // level-24 class and 27 the level-26 class, while 28 and 33 expect p0_2 and q0_2.
        assertEquals(
            listOf(ApiCompat::class.java, ApiLevel21Compat::class.java, ApiLevel24Compat::class.java, ApiLevel26Compat::class.java, p0_2::class.java, q0_2::class.java),
            listOf(19, 21, 25, 27, 28, 33).map { ApiCompat.forApiLevel(it).javaClass })
    }

    @Test
    fun longAdLogIsSplitIntoChunks() {
        // Makes Log.isLoggable answer true for the Ads tag at VERBOSE under Robolectric, so the
        // verbose line is not skipped.
        ShadowLog.setLoggable("Ads", Log.VERBOSE)
        // xy.a.value is set to true only around the logging call and set back to false in finally,
        // so later tests start with it false.
        xy.a.value = true
        try {
            // The 8001-character message is expected to come out as 4000 a's under the Ads tag,
            // then 4000 b's and a lone c under Ads-cont.
            AdLog.logVerbose("a".repeat(4000) + "b".repeat(4000) + "c")
        } finally {
            xy.a.value = false
        }
        assertEquals(listOf("a".repeat(4000)), ShadowLog.getLogsForTag("Ads").map { it.msg })
        assertEquals(listOf("b".repeat(4000), "c"), ShadowLog.getLogsForTag("Ads-cont").map { it.msg })
    }

    @Test
    fun urlResponseIsParsedAndDeliveredAndAnErrorForwarded() {
        val listener = yj0()
        val response = k8_2(200, "{}".toByteArray(), mapOf("Content-Type" to "application/json"))
        // The response is delivered straight to the listener, whose get() must hand back that same
        // object.
        UrlRequest("https://ads.example/config", emptyMap(), listener).deliverResponse(response)
        assertSame(response, listener.get())
        val failing = yj0()
        // On the error path, get() throws an ExecutionException whose cause carries the delivered
        // error's message.
        UrlRequest("https://ads.example/config", emptyMap(), failing).deliverError(zzakm("timeout"))
        val error = runCatching { failing.get() }.exceptionOrNull() as ExecutionException
        assertEquals("timeout", error.cause!!.message)
    }
}
