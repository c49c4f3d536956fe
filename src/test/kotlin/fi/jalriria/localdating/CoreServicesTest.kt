/*
 * Exercises the app's storage and service layers on the shared TestHost application. It covers
 * Room DAO ordering and counts, a migration from a hand-built version 1 database, the logger's
 * history and LogRocket throttling, and a wizard preference travelling through UpdateDetailsWorker
 * to the server. DAO writes run inside TestHost.bg, and observable queries are read once with
 * TestHost.value. The match and message helpers fill fixed defaults, so only the id, time and
 * status vary between rows.
 */
package fi.jalriria.localdating

import androidx.room.Room
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import app.ui.Liker
import app.ui.Match
import app.ui.Offer
import app.ui.Message as ChatMessage
import com.logrocket.core.Logger as LogRocket
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class CoreServicesTest {
    private val app = TestHost.app

    /**
     * Read status and sort order are stored as enum ordinals, as the entity expects.
     */
    private fun match(id: String, time: Long, status: ReadStatus = ReadStatus.NOT_SEEN) =
        Match(id, "name $id", 30, "p$id", null, null, 1f, 0, Date(time), status.ordinal, SortOrder.IN_ORDER.ordinal)

    /**
     * The remote id is "r" plus the match id plus the time, so it is unique for every message
     * built in these tests.
     */
    private fun message(matchId: String, time: Long, own: Boolean, state: MessageStatus = MessageStatus.NOT_SEEN) =
        ChatMessage("r$matchId$time", matchId, "text $time", Date(time), own, null, state.ordinal)

    @Test
    fun daoOrdersOffersAndAggregatesCounts() {
        val dao = app.itemStore
        TestHost.bg {
        dao.insertOffers(listOf(
            Offer("late", "B", 30, "p", null, null, 1f, 0, SwipeAction.NONE.ordinal, Date(2000), SortOrder.IN_ORDER.ordinal),
            Offer("early", "A", 30, "p", null, null, 1f, 0, SwipeAction.NONE.ordinal, Date(1000), SortOrder.IN_ORDER.ordinal),
            Offer("guide", "G", 18, "p", null, null, 0f, OfferCause.GUIDE.ordinal, SwipeAction.NONE.ordinal, Date(3000), SortOrder.OUT_OF_ORDER.ordinal),
            Offer("answered", "C", 30, "p", null, null, 1f, 0, SwipeAction.LIKE.ordinal, Date(500), SortOrder.IN_ORDER.ordinal)
        ))
        // out-of-order cards (guides) first, then the unanswered ones oldest first
        assertEquals(listOf("guide", "early", "late"), dao.getOffers().map { it.id })
        // The latest offer is expected to be "late" at 2000 even though the guide card is newer at
        // 3000. So the guide card does not count as latest, and neither does the answered offer.
        assertEquals("late", dao.getLatestOffer()!!.id)

        // m1 and m3 are NOT_SEEN and m2 is OPENED, which gives the expected 2 unopened matches.
        dao.insertMatches(listOf(match("m1", 1000), match("m2", 2000, ReadStatus.OPENED), match("m3", 3000))) {}
        // m1 gets two incoming NOT_SEEN messages and one own message, and m2 one SEEN incoming
        // message. The expected unread count of 2 is the two incoming unseen messages in m1.
        dao.insertMessages(listOf(message("m1", 1100, false), message("m1", 1200, false), message("m1", 1300, true),
            message("m2", 2100, false, MessageStatus.SEEN))) {}
        // l2 has already been answered with NOPE, so only l1 counts. Its photo "lp" is the only
        // one the random pick can return.
        dao.insertLikers(listOf(Liker("l1", "L", 25, "lp", null, null, 1f, SwipeAction.NONE.ordinal, Date()),
            Liker("l2", "M", 25, "lp", null, null, 1f, SwipeAction.NOPE.ordinal, Date())))
        }
        // Read only after the bg block returns, so all the inserts are done.
        val counts = TestHost.value(dao.observeNotificationCounts())
        assertEquals(2, counts.unreadCount)
        assertEquals(2, counts.unopenedMatches)

        val likers = TestHost.value(dao.observeLikersInfo())
        assertEquals(1, likers.likersCount)
        assertEquals("lp", likers.randomProfilePhoto)
    }

    @Test
    fun versionOneDatabaseMigratesToThree() = TestHost.bg {
        val name = "v1.db"
        val v1 = FrameworkSQLiteOpenHelperFactory().create(SupportSQLiteOpenHelper.Configuration.builder(app).name(name)
            .callback(object : SupportSQLiteOpenHelper.Callback(1) {
                override fun onCreate(db: SupportSQLiteDatabase) {
                    // Takes the current table SQL from an in-memory Room database, strips the
                    // photos_uri and description columns of match, offer and liker, and runs the
                    // result here. This gives the old schema that the migration starts from.
                    val dbImpl = Room.inMemoryDatabaseBuilder(app, DatingDatabase::class.java).build()
                    val helper = dbImpl.openHelper.writableDatabase
                    helper.query("SELECT sql FROM sqlite_master WHERE type='table' AND name IN ('match','offer','liker','message','item')").use { c ->
                        while (c.moveToNext()) {
                            var sql = c.getString(0)
                            listOf("match", "offer", "liker").forEach { t ->
                                sql = sql.replace(", `${t}_photos_uri` TEXT", "").replace(", `${t}_description` TEXT", "")
                            }
                            db.execSQL(sql)
                        }
                    }
                    dbImpl.close()
                    // One offer row is written into the old schema to check that it survives the
                    // migration.
                    db.execSQL("INSERT INTO `offer` (offer_id, offer_name, offer_age, offer_photo_uri, offer_distance, offer_cause, offer_response, offer_created_at, offer_fetch_type) VALUES ('o', 'Old', 40, 'p', 2.0, 0, 0, 1, 0)")
                }
                override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}
            }).build())
        // Opening the helper runs onCreate and writes the version 1 file. Closing it lets Room
        // open the same file name next.
        v1.writableDatabase.close()
        // Room finds version 1 on disk and must use the given migration. The old row must keep its
        // name and get a null description.
        val migrated = Room.databaseBuilder(app, DatingDatabase::class.java, name).addMigrations(AddPhotoAndDescriptionColumnsMigration()).build()
        val offer = migrated.getDao().getOfferById("o")!!
        assertEquals("Old", offer.name)
        assertEquals(null, offer.description)
        migrated.close()
    }

    @Test
    fun loggerKeepsHistoryAndThrottlesRepeats() {
        // The recorded LogRocket entries are cleared, so only this test's lines are compared.
        LogRocket.entries.clear()
        AppLog.setLoggingEnabled(true)
        try {
            Logger.logDebug("t", "once")
            Logger.logDebug("t", "once")
            AppLog.logError("t", "failed")
            // Trace: history keeps both "once" lines and the error, while the empty message adds
            // nothing to it. LogRocket gets the first "once" but not the repeat, and it does get
            // the empty debug line as "debug t: ".
            Logger.logDebug("t", "")
        } finally {
            AppLog.setLoggingEnabled(false)
        }
        assertEquals(listOf("once", "once", "[error]: failed"), AppLog.logHistory.takeLast(3))
        // a message repeated within 5 s reaches LogRocket once
        assertEquals(listOf("debug t: once", "error t: failed", "debug t: "), LogRocket.entries)
    }

    @Test
    fun wizardPreferenceReachesTheWorker() {
        val server = TestHost.start()
        try {
            TestHost.register()
            // the wizard's gender page writes the preference, the update worker sends it
            profile.prefs.GenderPreference(app.userDetails, R.string.isManTitle, "is_man").setIsMan(true)
            assertEquals(true, app.userDetails.getBoolean("user_settings_changed"))
            UpdateDetailsWorker.enqueue()
            // settle runs the enqueued worker, which must store MALE on the server profile of the
            // "tester" account.
            TestHost.settle()
            assertEquals(Gender.MALE.ordinal, server.profileOfAccount("tester")!!.gender)
        } finally {
            server.stop()
        }
    }
}
