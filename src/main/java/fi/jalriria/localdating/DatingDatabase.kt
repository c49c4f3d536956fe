package fi.jalriria.localdating

import androidx.room.RoomDatabase

/**
 * Room generates the implementation; getDao is the only access to stored data.
 */
abstract class DatingDatabase : RoomDatabase() {
    abstract fun getDao(): LocalDatingDao
}
