// Stand-in for FirebaseUI Auth (a sign-in service's screens, not rebuilt here): its sign-in intent
// opens SignInActivity, which signs a new user into the Firebase Auth stand-in and returns.
package com.firebase.ui.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import java.util.UUID

class AuthUI private constructor() {

    class IdpConfig private constructor(val providerId: String) {
        class EmailBuilder {
            fun build() = IdpConfig("password")
        }

        class GoogleBuilder {
            fun build() = IdpConfig("google.com")
        }
    }

    class SignInIntentBuilder {
        private var providers: List<IdpConfig> = listOf(IdpConfig.EmailBuilder().build())

        /**
         * Ignored here, whereas FirebaseUI applies these to its sign-in screens.
         */
        fun setTheme(theme: Int) = this
        fun setLogo(logo: Int) = this
        fun setTosAndPrivacyPolicyUrls(tosUrl: String, privacyPolicyUrl: String) = this
        fun setIsSmartLockEnabled(enableCredentials: Boolean, enableHints: Boolean) = this
        fun setDefaultProvider(config: IdpConfig) = this

        fun setAvailableProviders(configs: List<IdpConfig>) = apply { providers = configs }

        fun build(): Intent = Intent(FirebaseApp.getInstance().applicationContext, SignInActivity::class.java)
            .putExtra("provider", providers.firstOrNull()?.providerId)
    }

    fun createSignInIntentBuilder() = SignInIntentBuilder()

    companion object {
        private val instance = AuthUI()

        @JvmStatic
        fun getInstance() = instance
    }
}

class SignInActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No screen is shown here: a random user is signed in and RESULT_OK is returned at once,
        // whereas FirebaseUI waits for the user to sign in.
        val uid = UUID.randomUUID().toString().replace("-", "")
        FirebaseAuth.getInstance().signIn(FirebaseUser(uid, "$uid@example.com", "User ${uid.take(6)}"))
        setResult(RESULT_OK)
        finish()
    }
}
