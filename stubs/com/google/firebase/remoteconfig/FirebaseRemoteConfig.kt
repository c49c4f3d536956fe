// Stand-in for Firebase Remote Config (not served here): values live in memory and are empty until
// something sets them.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfig private constructor() {
    val values = HashMap<String, String>()

    fun getString(key: String): String = values[key] ?: ""

    fun getBoolean(key: String): Boolean = values[key].toBoolean()

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance() = instance
    }
}
