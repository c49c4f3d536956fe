package unnamed

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * The one background thread that the app's actions run on, in the order they were launched.
 */
var backgroundExecutor: Executor = Executors.newSingleThreadExecutor()

/**
 * Lazy, so the Handler is made on first use rather than when this file's state is first touched.
 */
private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/**
 * These aliases all share one executor, so their actions keep launch order relative to each other
 * while backgroundExecutor is the single-thread default.
 */
fun runInBackground(action: () -> Unit) = backgroundExecutor.execute(action)

fun launchAction(action: () -> Unit) = runInBackground(action)

fun runAsync(action: () -> Unit) = runInBackground(action)

fun dispatch(action: () -> Unit) = runInBackground(action)

/**
 * Runs at once when called on the main thread, else posts to it.
 */
fun runOnMainThread(action: () -> Unit) {
    // On the main thread the action runs before this returns; use launchEvent when it must run
    // after the current work.
    if (Looper.myLooper() == Looper.getMainLooper()) action() else mainHandler.post(action)
}

fun dispatchUi(action: () -> Unit) = runOnMainThread(action)

/**
 * Posts to the main thread, to run after what it is doing now.
 */
fun launchEvent(action: () -> Unit) {
    // Posts even when already on the main thread, so the action never runs inside the caller.
    mainHandler.post(action)
}

/**
 * Holds the block until this owner is resumed, where fragment transactions are allowed again.
 */
fun LifecycleOwner.syncHold(block: () -> Unit) = whenResumed(block)
