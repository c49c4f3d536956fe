// Stand-in for Firebase Authentication (a sign-in service, not rebuilt here): it keeps the
// signed-in user in memory and tells the listeners when that changes.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseAuth private constructor() {

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private val listeners = ArrayList<AuthStateListener>()

    var currentUser: FirebaseUser? = null
        private set

    /** What the sign-in screen calls once the user has signed in. */
    fun signIn(user: FirebaseUser) {
        currentUser = user
        notifyListeners()
    }

    fun signOut() {
        currentUser = null
        notifyListeners()
    }

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners.add(listener)
        listener.onAuthStateChanged(this)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners.remove(listener)
    }

    private fun notifyListeners() = listeners.toList().forEach { it.onAuthStateChanged(this) }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}

/**
 * A signed-in user; its ID token names the user to the app's server.
 */
class FirebaseUser(val uid: String, val email: String?, val displayName: String? = null, val photoUrl: android.net.Uri? = null) {
    /**
     * The token is the uid itself here; Firebase Auth returns a signed JWT.
     */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(GetTokenResult(uid))
}

class GetTokenResult(val token: String?)
