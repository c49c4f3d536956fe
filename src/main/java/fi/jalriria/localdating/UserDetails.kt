/*
 * Wraps a SharedPreferences store with typed getters and setters, and builds helpers for boosts,
 * subscription expiry, the viewer count and JSON photo candidate lists on top of them. Dates are
 * stored as epoch-millisecond longs, so a date that is missing reads back as Date(0). The boost
 * helpers read the start and end keys written by updateBoost and work out the elapsed share of the
 * boost as a percentage, using -1 to mean no active boost. listen ties a callback to a lifecycle:
 * the callback runs on resume and on every preference change until the next pause.
 */
package fi.jalriria.localdating

import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import fi.jalriria.localdating.pages.PhotoPage.PhotoCandidate
import java.util.Date

class UserDetails(
    val gson: Gson,
    val preferences: SharedPreferences
) {

    /**
     * Removes the key with apply(). The androidx edit {} helper used by the setters below also
     * applies rather than commits by default.
     */
    fun remove(key: String) {
        preferences.edit()
            .remove(key)
            .apply()
    }

    fun putString(key: String, value: String) {
        preferences.edit { putString(key, value) }
    }

    fun getString(key: String): String? {
        return preferences.getString(key, null)
    }

    fun putLong(key: String, value: Long) {
        preferences.edit { putLong(key, value) }
    }

    /**
     * A missing key returns 0, which getDate turns into the epoch.
     */
    fun getLong(key: String): Long {
        return preferences.getLong(key, 0)
    }

    /**
     * All three boost keys are overwritten; the multiplier is converted to Float for storage.
     */
    fun updateBoost(boost: BoostDetails) {
        Logger.logDebug("LocalDating", "updating boost $boost")

        putDate("boost_start_date", boost.start)
        putDate("boost_end_date", boost.end)
        putFloat("boost_multiplier", boost.multiplier.toFloat())
    }

    fun putFloat(key: String, value: Float) {
        preferences.edit { putFloat(key, value) }
    }

    fun putInt(key: String, value: Int) {
        preferences.edit { putInt(key, value) }
    }

    fun putBoolean(key: String, value: Boolean) {
        preferences.edit { putBoolean(key, value) }
    }

    fun putDate(key: String, date: Date) {
        putLong(key, date.time)
    }

    /**
     * Passing null removes the key, and isSubscriptionActive then reads the epoch and returns
     * false.
     */
    fun setSubscriptionExpiresAt(expiresAt: Date?) {
        if (expiresAt != null) {
            putDate("subscription_expires_at", expiresAt)
        } else {
            remove("subscription_expires_at")
        }
    }

    fun setViewers(viewers: Int) {
        putInt("viewers", viewers)
    }

    fun getViewers(): Int {
        return getInt("viewers", 0)
    }

    fun hasKey(key: String): Boolean {
        return preferences.contains(key)
    }

    fun getDate(key: String): Date {
        return Date(getLong(key))
    }

    fun getFloat(key: String): Float {
        return preferences.getFloat(key, 0f)
    }

    /**
     * The default value here is -1, unlike the other getters; getViewers passes 0 instead.
     */
    fun getInt(key: String, defaultValue: Int = -1): Int {
        return preferences.getInt(key, defaultValue)
    }

    fun getBoolean(key: String): Boolean {
        return preferences.getBoolean(key, false)
    }

    fun hasActiveBoost(): Boolean {
        // Progress 0 at the exact start time still counts as active; only the -1 sentinel means
        // inactive.
        return getBoostProgress() != -1
    }

    /**
     * Example: start 1000, end 11000, now 3500 gives elapsed 2500, and 2500 / 10000 × 100 = 25.
     * Both ends of the range are inclusive, so the result runs from 0 to 100. When start equals
     * end and now equals both, 0/0 is NaN, and NaN.toInt() gives 0.
     */
    fun getBoostProgress(): Int {
        return if (hasKey("boost_start_date") && hasKey("boost_end_date")) {
            val startDate = getDate("boost_start_date").time
            val endDate = getDate("boost_end_date").time
            val length = endDate - startDate
            val now = System.currentTimeMillis()
            if (now in startDate..endDate) {
                val elapsed = now - startDate
                ((elapsed.toDouble() / length.toDouble()) * 100.0).toInt()
            } else {
                Logger.logDebug(
                    "LocalDating",
                    "boost not active anymore.. now is $now boost started $startDate and ended $endDate"
                )
                -1
            }

        } else {
            Logger.logDebug("LocalDating", "boost start or end date not present")
            -1
        }
    }

    /**
     * The list is stored as one JSON string under the given name.
     */
    fun putCandidateList(name: String, list: List<PhotoCandidate>) {

        preferences.edit { putString(name, gson.toJson(list)) }
    }

    /**
     * Returns null when nothing is stored under the name.
     */
    fun getCandidateList(name: String): List<PhotoCandidate>? {
        return preferences.getString(name, null)?.let { json ->
            Logger.logDebug("LocalDating", "$name json $json")
            val list = gson.fromJson<List<PhotoCandidate>>(json, CandidateListTypeToken().type)
            Logger.logDebug("LocalDating", "getList $name $list")
            list
        }
    }

    /** Notes the time of a request under key. */
    fun recordRequest(key: String) = putLong(key, System.currentTimeMillis())

    fun dumpPreferences() {
        Logger.logDebug("LocalDating", "dumping userDetails")
        preferences.all.forEach {
            Logger.logDebug("LocalDating", "${it.key}: ${it.value}")
        }
    }

    /**
     * Subclassing TypeToken keeps the generic element type at runtime, so Gson builds
     * PhotoCandidate elements instead of untyped maps.
     */
    class CandidateListTypeToken : TypeToken<List<PhotoCandidate>>()

    /**
     * A missing key reads as Date(0), so the check is false until an expiry date is stored.
     */
    fun isSubscriptionActive(): Boolean {
        return getDate("subscription_expires_at").after(Date())
    }

    /**
     * Removing both dates makes getBoostProgress return -1, so hasActiveBoost becomes false.
     */
    fun resetBoost() {
        Logger.logDebug("LocalDating", "boost reset")
        remove("boost_start_date")
        remove("boost_end_date")
        remove("boost_multiplier")
    }

    fun listen(
        lifecycleOwner: LifecycleOwner,
        listener: (UserDetails) -> Unit
    ) {
        lifecycleOwner.lifecycle.addObserver(object: LifecycleObserver {

            // SharedPreferences holds registered listeners only weakly, and this field keeps a
            // strong reference for as long as the observer lives. The changed key is ignored and
            // the whole UserDetails is passed on.
            private val changeListener: SharedPreferences.OnSharedPreferenceChangeListener = SharedPreferences.OnSharedPreferenceChangeListener {  _, _ ->
                listener(this@UserDetails)
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
            fun resume() {
                // The callback runs once straight away, so it sees the current values before any
                // change arrives.
                listener(this@UserDetails)
                preferences.registerOnSharedPreferenceChangeListener(changeListener)
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            fun pause() {
                // Only the preference listener is removed; the lifecycle observer stays, so the
                // next resume registers it again.
                preferences.unregisterOnSharedPreferenceChangeListener(changeListener)
            }
        })
    }

    companion object
}
