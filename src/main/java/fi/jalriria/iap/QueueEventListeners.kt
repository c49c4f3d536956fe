/*
 * Keeps a set of value callbacks and passes each published value to every one of them, in
 * insertion order when the default LinkedHashSet is used. Listeners are added and removed by hand,
 * or tied to a LifecycleOwner. In that case a wrapped callback is added on create, connected on
 * resume, disconnected on pause and removed on destroy.
 */
package fi.jalriria.iap

import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import billing.ConnectableListener
import billing.ValueCallback

/**
 * The set is public and may be supplied by the caller; a duplicate listener is stored once, so it
 * receives each value once.
 */
class QueueEventListeners<T> constructor(val listeners: MutableSet<ValueCallback<T>> = LinkedHashSet()) {

    fun addListener(listener: ValueCallback<T>) {
        this.listeners.add(listener)
    }

    fun removeListener(listener: ValueCallback<T>) {
        this.listeners.remove(listener)
    }

    fun publish(t: T) {
        Log.d("iap", "publishing event $t")

        for (listener in this.listeners) {
            listener.accept(t)
        }
    }

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, listener: (T) -> Unit) {
        // Each call makes its own wrapper, and removal on destroy uses this same instance, so the
        // lambda itself never sits in the set.
        val connectable = ConnectableListener(listener)

        lifecycleOwner.lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
            private fun onCreate() {
                Log.d("iap", "added listener on create")
                listeners.add(connectable)
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            private fun onDestroy() {
                Log.d("iap", "removed listener on destroy")
                listeners.remove(connectable)
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
            private fun onResume() {
                Log.d("iap", "coonected listener on resume")
                connectable.connect()
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            fun onPause() {
                Log.d("iap", "disconneceted listener on pause")

                connectable.disconnect()
            }
        })
    }
}
