// Stand-in for the LogRocket SDK (session logging service, not served here): it keeps what the app
// forwards in memory instead of sending it.
package com.logrocket.core

/** What was forwarded, oldest first, as "level tag: message" or "exception: ...". */
object Logger {
    val entries: MutableList<String> = ArrayList()

    @JvmStatic fun exception(throwable: Throwable) { entries.add("exception: $throwable") }
    @JvmStatic fun debug(tag: String, message: String) { entries.add("debug $tag: $message") }
    @JvmStatic fun error(tag: String, message: String) { entries.add("error $tag: $message") }
}

class CustomEventBuilder(val name: String) {
    val properties = LinkedHashMap<String, Any?>()

    fun put(key: String, value: Any?) = apply { properties[key] = value }
}

object SDK {
    val events: MutableList<CustomEventBuilder> = ArrayList()

    @JvmStatic fun track(event: CustomEventBuilder) { events.add(event) }
}
