package fi.jalriria.localdating

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.logrocket.core.Logger as LogRocket

typealias Logger = AppLog

/**
 * Logs to logcat and keeps an in-memory history. When enabled, it also forwards to LogRocket,
 * throttled by message text.
 */
class AppLog {

    companion object {

        /**
         * Whether logs and exceptions are forwarded to LogRocket
         */
        private var loggingEnabled = false

        /**
         * Keyed by message text and never pruned, so each distinct message stays in the map.
         */
        private val lastLogTimeMap = HashMap<String, Long>()
        /**
         * Grows without limit. Empty messages are left out.
         */
        private val logHistoryList: MutableList<String> = ArrayList()

        val isEnabled: Boolean
            get() = loggingEnabled

        val lastLogTimes: HashMap<String, Long>
            get() = lastLogTimeMap

        val logHistory: MutableList<String>
            get() = logHistoryList

        /**
         * Logs a debug message and keeps it in the log history. When enabled, the message is
         * forwarded to LogRocket, the same message at most once per 5 seconds.
         *
         * @param tag        tag of log
         * @param msg        message as string
         * @param throwable  optional throwable, forwarded to LogRocket when enabled
         */
        fun logDebug(tag: String, msg: String, throwable: Throwable? = null) {
            if (msg.isNotEmpty()) {
                logHistory.add(msg)
            }
            if (throwable != null) {
                Log.d(tag, msg)
                if (isEnabled) {
                    LogRocket.exception(throwable)
                }
            } else {
                Log.d(tag, msg)
            }
            if (isEnabled) {
                // A repeated message is forwarded only when more than 5000 ms have passed since
                // its last call. Debug and error calls share this map.
                if (lastLogTimes.containsKey(msg)) {
                    val now = System.currentTimeMillis()
                    if (now - (lastLogTimes[msg] ?: 0L) > 5000) {
                        LogRocket.debug(tag, msg)
                    }
                } else {
                    LogRocket.debug(tag, msg)
                }
            }
            // The timestamp is updated even when sending was skipped. A message repeated every 3 s
            // is therefore forwarded only the first time.
            lastLogTimes[msg] = System.currentTimeMillis()
        }

        /**
         * Same as logDebug for errors, delivers text to logrocket
         *
         * @param tag        tag of log
         * @param msg        message as string
         * @param throwable  optional throwable, forwarded to LogRocket when enabled
         */
        fun logError(tag: String, msg: String, throwable: Throwable? = null) {
            if (msg.isNotEmpty()) {
                logHistory.add("[error]: $msg")
            }
            if (throwable != null) {
                Log.e(tag, msg)
                if (isEnabled) {
                    LogRocket.exception(throwable)
                }
            } else {
                Log.e(tag, msg)
            }
            if (isEnabled) {
                if (lastLogTimes.containsKey(msg)) {
                    val now = System.currentTimeMillis()
                    if (now - (lastLogTimes[msg] ?: 0L) > 5000) {
                        LogRocket.error(tag, msg)
                    }
                } else {
                    LogRocket.error(tag, msg)
                }
            }
            // The same throttling applies as in logDebug, and the "[error]" prefix is not part of
            // the key.
            lastLogTimes[msg] = System.currentTimeMillis()
        }

        /**
         * Always sent to Crashlytics. It is also sent to LogRocket only when logging is enabled.
         */
        fun recordException(throwable: Throwable) {
            FirebaseCrashlytics.getInstance().recordException(throwable)
            if (isEnabled) {
                LogRocket.exception(throwable)
            }
        }

        fun setLoggingEnabled(enabled: Boolean) {
            loggingEnabled = enabled
        }
    }
}
