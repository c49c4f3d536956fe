// Stand-in for the Mobile Ads SDK's internal classes that ads/core builds on (the ad SDK is not
// rebuilt here): logging, flags, a plain request/response pair with its listeners, a handler and
// a background executor, each with the members ads/core calls and doing that work plainly.
@file:Suppress("ClassName")

package com.google.android.gms.internal.ads

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import kotlin.math.roundToInt

/** Splits text into pieces of at most `size` characters. */
class TextChunks(private val size: Int) {
    fun d(text: String): Iterable<String> = text.chunked(size)
}

/** The ads' log, under the "Ads" tag. */
open class hj0 {
    companion object {
        /** Log entries longer than this are cut by logcat. */
        @JvmField
        val a = TextChunks(4000)

        @JvmStatic
        fun j(level: Int): Boolean = Log.isLoggable("Ads", level)

        @JvmStatic
        fun e(message: String, throwable: Throwable?) {
            Log.e("Ads", message, throwable)
        }

        @JvmStatic
        fun f(message: String) {
            Log.i("Ads", message)
        }
    }
}

/** A flag with its current value. */
class uw(@JvmField var value: Any) {
    fun e(): Any = value
}

/** The flags that ads/core reads. */
object dx {
    /** Whether multi-window is checked at all, and whether the platform's answer is used. */
    @JvmField val B3 = uw(true)
    @JvmField val D3 = uw(true)
    /** Tolerance, in density-scaled pixels, when comparing a window with the screen. */
    @JvmField val z3 = uw(10)
    /** Whether web views keep their text at 100 % zoom. */
    @JvmField val y0 = uw(true)
}

/** Verbose ad logging, off unless switched on. */
object xy {
    @JvmField val a = uw(false)
}

object aj0 {
    /** Density-independent pixels to pixels. */
    @JvmStatic
    fun y(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density).roundToInt()
}

/** Logs an ad request and its response while ad debug logging is on. */
class gj0(private val tag: String?) {
    fun d(url: String, method: String, headers: Map<String, String>?, body: ByteArray?) {
        if (l()) Log.d(tag ?: "Ads", "$method $url ${headers ?: emptyMap()} ${body?.size ?: 0} bytes")
    }

    fun f(headers: Map<String, String>?, status: Int) {
        if (l()) Log.d(tag ?: "Ads", "response $status ${headers ?: emptyMap()}")
    }

    fun h(body: ByteArray) {
        if (l()) Log.d(tag ?: "Ads", String(body))
    }

    companion object {
        /** Unknown until an update sets it. */
        private var debugLogging: Boolean? = null

        @JvmStatic
        fun l(): Boolean = debugLogging == true

        /** Debug logging is for debuggable builds. */
        @JvmStatic
        fun k(context: Context): Boolean = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

        /** Whether the enablement is already known. */
        @JvmStatic
        fun m(): Boolean = debugLogging != null

        @JvmStatic
        fun setDebugLoggingEnabled(enabled: Boolean) {
            debugLogging = enabled
        }
    }
}

/** A response as it came from the network: status, body and headers. */
class k8_2(@JvmField val a: Int, @JvmField val b: ByteArray?, @JvmField val c: Map<String, String>)

/** A parsed response: the result and the headers it may be cached under. */
class u8_2(@JvmField val a: Any?, @JvmField val b: Map<String, String>?) {
    companion object {
        @JvmStatic
        fun b(result: Any?, cacheHeaders: Map<String, String>?) = u8_2(result, cacheHeaders)
    }
}

object j9_2 {
    /** The headers a response is cached under. */
    @JvmStatic
    fun b(response: k8_2): Map<String, String> = response.c
}

class zzakm(message: String?) : Exception(message)

fun interface s8_2 {
    fun a(error: zzakm)
}

/** A request: the network side hands it a response to parse and deliver, or an error. */
abstract class o8_2(method: Int, url: String, private val errorListener: s8_2) {
    protected abstract fun A(result: Any?)

    protected abstract fun q(response: k8_2): u8_2

    fun deliverResponse(response: k8_2) = A(q(response).a)

    fun deliverError(error: zzakm) = errorListener.a(error)
}

/** Where a request's outcome ends up: a result or an error. */
open class yj0 : CompletableFuture<Any?>() {
    fun b(result: Any?) = complete(result)

    fun c(error: Throwable) = completeExceptionally(error)
}

/** A handler whose messages pass through a(). */
open class u03(looper: Looper) : Handler(looper) {
    override fun dispatchMessage(msg: Message) = a(msg)

    protected open fun a(msg: Message) = super.dispatchMessage(msg)
}

interface zi0 {
    fun zza(str: String): Boolean
}

/** A task whose failure is logged under the tag given to wj0. */
class za3(runnable: Runnable) : FutureTask<Any?>(runnable, null) {
    @Volatile
    var failureTag: String? = null

    override fun done() {
        try {
            get()
        } catch (e: ExecutionException) {
            failureTag?.let { Log.e("Ads", it, e.cause) }
        } catch (e: Exception) {
        }
    }
}

object wj0 {
    @JvmStatic
    fun a(future: za3, tag: String) {
        future.failureTag = tag
    }
}

class BackgroundExecutor {
    private val executor = Executors.newCachedThreadPool()

    fun D(runnable: Runnable): za3 = za3(runnable).also { executor.execute(it) }
}

object tj0 {
    @JvmField val a = BackgroundExecutor()
}

interface sp0
open class lp0
open class ls
class nq0(val host: lp0, val source: ls, val enabled: Boolean) : sp0
class pq0(val host: lp0, val source: ls, val enabled: Boolean) : sp0
open class ji0
open class lq
