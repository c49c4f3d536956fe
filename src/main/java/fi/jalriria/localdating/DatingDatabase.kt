/*
 * Room database over five entities at schema version 3, using Converters for field types and
 * exporting no schema; getDao is the only accessor, and Room implements it.
 */
package fi.jalriria.localdating

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import app.ui.Converters
import app.ui.Item
import app.ui.Liker
import app.ui.Match
import app.ui.Message
import app.ui.Offer

@Database(entities = [Offer::class, Liker::class, Message::class, Item::class, Match::class], version = 3, exportSchema = false)
@TypeConverters(Converters::class)
abstract class DatingDatabase : RoomDatabase() {
    abstract fun getDao(): LocalDatingDao
}
