/*
 * Room type converters that store a Date as epoch milliseconds and a List<String> as a JSON string
 * through the application's shared Gson. Null passes through unchanged in both directions.
 */
package app.ui

import androidx.room.TypeConverter
import com.google.gson.reflect.TypeToken
import fi.jalriria.localdating.MainApplication
import java.util.Date

class Converters {
    @TypeConverter
    fun dateToMillis(date: Date?): Long? {
        return date?.time
    }

    @TypeConverter
    fun millisToDate(millis: Long?): Date? {
        return if (millis == null) null else Date(millis)
    }

    @TypeConverter
    fun listToJson(arrayList: List<String>?): String? {
        return if (arrayList == null) null else MainApplication.gson.toJson(arrayList)
    }

    @TypeConverter
    fun jsonToList(json: String?): List<String>? {
        if (json != null) {
            return MainApplication.gson.fromJson(
                json,
                StringListTypeToken().type
            )
        }
        return null
    }

    /**
     * Subclassing TypeToken keeps the List<String> generic type at runtime, so Gson can rebuild a
     * typed list.
     */
    class StringListTypeToken : TypeToken<List<String>>()
}
