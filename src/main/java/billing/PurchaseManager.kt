/*
 * Describes a billing backend with lists of init-step and purchase-event listeners that starts
 * subscriptions or purchases by SKU, with -1 as the default request code. Defaults.liveUpdates
 * joins both lists only while its LiveData is active and throttles refreshes through a Handler on
 * the creating thread's Looper, passing itself to the update lambda.
 */
package billing

import android.os.Handler
import android.util.Log

import androidx.lifecycle.MutableLiveData

import fi.jalriria.iap.InitStep
import fi.jalriria.iap.QueueEventListeners

interface PurchaseManager {
    val storeId: String

    fun getUpdateListeners(): MutableList<(InitStep) -> Unit>
    fun getEventListeners(): QueueEventListeners<PurchaseEvent>

    fun subscribe(skuId: String, requestCode: Int = -1)
    fun purchase(skuId: String, requestCode: Int = -1)

    object Defaults {
        /**
         * Create LiveData instance that, while active, triggers the update-lambda (debounced)
         * on billing events and init step updates
         */
        @JvmStatic
        fun liveUpdates(
            manager: PurchaseManager,
            update: (MutableLiveData<Map<String, String>>) -> Unit
        ): MutableLiveData<Map<String, String>> {
            return object : MutableLiveData<Map<String, String>>() {

                /**
                 * True from scheduling until the runnable runs, so events arriving meanwhile add
                 * no further posts.
                 */
                private var pending = false
                private val handler: Handler = Handler()

                private val purchaseObserver = FunctionCallback<PurchaseEvent> { requestUpdate() }

                private val initStepListener: (InitStep) -> Unit = { requestUpdate() }

                private val delayMillis = 500L
                /**
                 * Example: events at 0 ms and 200 ms give one update at 500 ms; pending resets
                 * after update, so an event at 600 ms schedules another at 1100 ms.
                 */
                private val runnable = Runnable {
                    Log.d("iap", "Huawei API - update")
                    update(this)
                    pending = false
                }

                fun requestUpdate() {
                    if (!pending) {
                        Log.d("iap", "Huawei API - not pending, scheduling update")
                        handler.postDelayed(runnable, delayMillis)
                        pending = true
                    }
                }

                override fun onActive() {
                    Log.d("iap", "onActive")

                    // Listen events
                    manager.getEventListeners().addListener(purchaseObserver)

                    // Listen updates
                    manager.getUpdateListeners().add(initStepListener)

                    // Requests a refresh on activation so new observers get current data even
                    // without events.
                    requestUpdate()

                    super.onActive()
                }

                override fun onInactive() {
                    Log.d("iap", "onInactive")
                    // Detaching both listeners stops new requests, though a runnable already
                    // posted still runs.
                    manager.getEventListeners().removeListener(purchaseObserver)
                    manager.getUpdateListeners().remove(initStepListener)

                    super.onInactive()
                }
            }
        }
    }

}
