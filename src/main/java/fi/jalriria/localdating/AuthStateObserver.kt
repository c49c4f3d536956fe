/*
 * Ties a Firebase auth-state listener to a lifecycle owner. The listener is added on resume and
 * removed on pause, so the callback only gets FirebaseAuth changes while the owner is resumed.
 */
package fi.jalriria.localdating

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.google.firebase.auth.FirebaseAuth

class AuthStateObserver(private val callback: (FirebaseAuth) -> Unit) : LifecycleObserver {

    // The same instance is added on resume and removed on pause
    private val authStateListener = FirebaseAuth.AuthStateListener { callback(it) }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun pause() {
        FirebaseAuth.getInstance().removeAuthStateListener(authStateListener)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun resume() {
        FirebaseAuth.getInstance().addAuthStateListener(authStateListener)
    }
}
