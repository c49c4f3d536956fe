package fi.jalriria.localdating

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/** DB migration 1 -> 3: adds photo uri and description columns to the match, offer and liker tables. */
class AddPhotoAndDescriptionColumnsMigration : Migration(1, 3) {
    /**
     * Every new column is nullable with a null default, so existing rows stay valid without a
     * backfill.
     */
    override fun migrate(database: SupportSQLiteDatabase) {
        // match db
        database.execSQL("ALTER TABLE match ADD COLUMN match_photos_uri TEXT DEFAULT null")
        database.execSQL("ALTER TABLE match ADD COLUMN match_description TEXT DEFAULT null")

        // offer db
        database.execSQL("ALTER TABLE offer ADD COLUMN offer_photos_uri TEXT DEFAULT null")
        database.execSQL("ALTER TABLE offer ADD COLUMN offer_description TEXT DEFAULT null")

        // liker db
        database.execSQL("ALTER TABLE liker ADD COLUMN liker_photos_uri TEXT DEFAULT null")
        database.execSQL("ALTER TABLE liker ADD COLUMN liker_description TEXT DEFAULT null")
    }
}
