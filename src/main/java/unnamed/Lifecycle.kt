package unnamed

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private val waitingForBilling = ArrayList<() -> Unit>()
/**
 * It is only ever set to true, so after the first onBillingReady every later block runs at once,
 * on the caller's thread.
 */
private var billingReady = false

/**
 * Runs the block once the billing connection is ready: at once if it already is.
 */
fun whenReady(block: () -> Unit) {
    // A block queued here runs on whatever thread later calls onBillingReady, not on the thread
    // that queued it.
    if (billingReady) block() else waitingForBilling.add(block)
}

/**
 * Called by the billing connection when it is set up: runs the blocks that waited for it.
 */
fun onBillingReady() {
    billingReady = true
    // The list is copied and emptied before any block runs, so a block that throws drops the rest,
    // and a second onBillingReady never runs a block twice.
    waitingForBilling.toList().also { waitingForBilling.clear() }.forEach { it() }
}

/**
 * Runs the block when this owner is next resumed, or at once if it already is.
 */
fun LifecycleOwner.whenResumed(block: () -> Unit) {
    // RESUMED is the highest state, so isAtLeast means the owner is resumed right now.
    if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
        block()
        return
    }
    lifecycle.addObserver(object : LifecycleEventObserver {
        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            if (event == Lifecycle.Event.ON_RESUME) {
                // The observer is removed before the block runs, so the block runs at most once.
                source.lifecycle.removeObserver(this)
                block()
            } else if (event == Lifecycle.Event.ON_DESTROY) {
                // A destroyed owner never resumes, so its block is dropped and never runs.
                source.lifecycle.removeObserver(this)
            }
        }
    })
}
