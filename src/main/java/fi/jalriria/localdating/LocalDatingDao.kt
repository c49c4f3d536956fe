/*
 * Stores and reads the app's local items, likers, matches, messages and offers through Room,
 * giving one-off lookups, LiveData streams that re-emit when the tables change, and aggregate
 * queries for badges and summaries. The insertX helpers upsert a list row by row: they look each
 * row up by id, insert it when it is absent and run the caller's callback for it, and otherwise
 * update the existing row. Every query and helper shares the same tables, so a write through one
 * method shows up in any LiveData observing those tables.
 */
package fi.jalriria.localdating

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Embedded
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import app.ui.Conversation
import app.ui.Liker
import app.ui.Match
import app.ui.Message
import app.ui.Offer
import app.ui.Item as UsageItem

@Dao
abstract class LocalDatingDao {

    /**
     * Holds the result row of observeLikersInfo; randomProfilePhoto is null when no unanswered
     * liker exists, because the scalar subquery then returns no row.
     */
    data class LikersInfo(val likersCount: Int, val randomProfilePhoto: String?)
    /**
     * Holds the single result row of observeNotificationCounts.
     */
    data class NotificationCounts(val unreadCount: Int, val unopenedMatches: Int)
    /**
     * Match columns are embedded as Match fields, and the extra unreadCount column comes from the
     * query alias.
     */
    data class MatchDetails(@Embedded val match: Match, val unreadCount: Int)

    @Insert
    abstract  fun insertItem(item: UsageItem): Long

    @Update
    abstract fun updateItem(item: UsageItem) : Int

    @Query("SELECT * FROM item WHERE item_id = :id")
    abstract fun getItemById(id: Int): UsageItem?

    @Query("SELECT * FROM item")
    abstract fun observeItems() : LiveData<List<UsageItem>>

    @Insert
    abstract fun insertLiker(liker: Liker): Long

    @Update
    abstract fun updateLiker(liker: Liker) : Int

    @Query("SELECT * FROM liker WHERE liker_id = :id")
    abstract fun getLikerById(id: String): Liker?

    @Query("SELECT * FROM liker WHERE liker_id = :id")
    abstract fun observeLiker(id: String): LiveData<Liker?>

    /**
     * Only likers still unanswered (liker_response = 0) are listed, newest first.
     */
    @Query("SELECT * FROM liker WHERE liker_response = 0 ORDER BY liker_created_at DESC")
    abstract fun observeLikers(): LiveData<List<Liker>>

    @Query("SELECT * FROM `match` WHERE match_id = :id")
    abstract fun getMatchById(id: String): Match?

    @Query("SELECT * FROM `match` WHERE match_id = :id")
    abstract fun observeMatch(id: String): LiveData<Match?>

    @Query("SELECT * FROM item")
    abstract fun getAllItems(): List<UsageItem>

    @Delete
    abstract fun deleteLiker(liker: Liker): Int

    @Insert
    abstract fun insertMessage(message: Message): Long

    @Update
    abstract fun updateMessage(message: Message) : Int

    @Query("SELECT * FROM message WHERE message_remote_id = :uuid")
    abstract fun getMessageByUuid(uuid: String): Message?

    @Query("SELECT * FROM message WHERE message_local_id = :id")
    abstract fun getMessageById(id: Long): Message?

    @Insert
    abstract fun insertOffer(offer: Offer): Long

    @Update
    abstract fun updateOffer(offer: Offer) : Int

    @Query("SELECT * FROM offer WHERE offer_id = :id")
    abstract fun getOfferById(id: String): Offer?

    @Query("SELECT * FROM offer WHERE offer_id = :id")
    abstract fun observeOffer(id: String): LiveData<Offer?>

    /**
     * Lists unanswered offers only: higher offer_fetch_type first, then oldest first within the
     * same fetch type.
     */
    @Query("SELECT * FROM offer WHERE offer_response = 0 ORDER BY offer_fetch_type DESC, offer_created_at")
    abstract fun getOffers(): List<Offer>

    /**
     * Uses the same ordering as getOffers but includes offers that were already answered.
     */
    @Query("SELECT * FROM offer ORDER BY offer_fetch_type DESC, offer_created_at")
    abstract fun observeOffers(): LiveData<List<Offer>>

    /**
     * Lists every offer by creation time alone, ignoring both response and fetch type.
     */
    @Query("SELECT * FROM offer ORDER BY offer_created_at")
    abstract fun getAllOffers(): List<Offer>

    /** The offers waiting in the deck, in deck order. */
    val offersSnapshot: List<Offer> get() = getOffers()

    @Insert
    abstract fun insertMatch(match: Match): Long

    @Update
    abstract fun updateMatch(match: Match) : Int

    @Delete
    abstract fun deleteOffer(offer: Offer): Int

    @Delete
    abstract fun deleteMessage(message: Message): Int

    @Delete
    abstract fun deleteMatch(match: Match): Int


    @Query("SELECT * FROM `match` ORDER BY match_created_at DESC")
    abstract fun observeMatches(): LiveData<List<Match>>

    /**
     * Lists only matches that have no message rows yet, newest first, so a match leaves this list
     * once its first message is stored.
     */
    @Query("SELECT m.*, (SELECT COUNT(*) FROM message WHERE message_match_id = m.match_id AND message_own = 0 AND message_state = 2) AS unreadCount FROM `match` m WHERE NOT EXISTS (SELECT 1 FROM message WHERE message_match_id = m.match_id) ORDER BY m.match_created_at DESC")
    abstract fun observeMatchDetails(): LiveData<List<MatchDetails>>

    @Query("SELECT * FROM message WHERE message_match_id = :id ORDER BY message_created_at")
    abstract fun observeMessages(id: String): LiveData<List<Message>>

    /**
     * Returns the newest match among those with match_sort_order 0, or null when there is none.
     */
    @Query("SELECT * FROM `match` WHERE match_sort_order = 0 ORDER BY match_created_at DESC LIMIT 1")
    abstract fun getLatestMatch(): Match?

    @Query("SELECT * FROM message WHERE message_fetch_type = 0 AND message_remote_id IS NOT NULL ORDER BY message_created_at DESC LIMIT 1")
    abstract fun getLatestMessage(): Message?

    @Query("SELECT * FROM offer WHERE offer_fetch_type = 0 ORDER BY offer_created_at DESC LIMIT 1")
    abstract fun getLatestOffer(): Offer?

    @Query("SELECT COUNT(*) AS likersCount, (SELECT liker_photo_uri FROM liker WHERE liker_response = 0 ORDER BY RANDOM() LIMIT 1) AS randomProfilePhoto FROM liker WHERE liker_response = 0")
    abstract fun observeLikersInfo(): LiveData<LikersInfo>

    /**
     * The inner join keeps only matches with at least one message and pairs each match with its
     * newest message. Rows are ordered so that the conversation with the most recent message comes
     * first, and unreadMessages counts that match's incoming messages (message_own = 0) in state
     * 2.
     */
    @Query("SELECT m.*, msg.*, (SELECT COUNT(*) FROM message WHERE message_match_id = m.match_id AND message_own = 0 AND message_state = 2) AS unreadMessages FROM `match` m JOIN message msg ON msg.message_local_id = (SELECT message_local_id FROM message WHERE message_match_id = m.match_id ORDER BY message_created_at DESC LIMIT 1) ORDER BY msg.message_created_at DESC")
    abstract fun observeSummaries(): LiveData<List<Conversation>>

    /**
     * Always emits exactly one row: unread incoming messages across all matches, plus matches
     * whose read status is not 2.
     */
    @Query("SELECT (SELECT COUNT(*) FROM message WHERE message_own = 0 AND message_state = 2) AS unreadCount, (SELECT COUNT(*) FROM `match` WHERE match_read_status != 2) AS unopenedMatches")
    abstract fun observeNotificationCounts(): LiveData<NotificationCounts>

    /**
     * A duplicate id within the list is inserted the first time and updated the second time, so
     * the later copy wins.
     */
    fun insertItems(items: List<UsageItem>) {
        AppLog.logDebug("LocalDating", "inserting items $items")

        items.forEach {
            if(getItemById(it.id) == null) {
             AppLog.logDebug("LocalDating", "doesn't have item with id ${it.id}, creating it")
                insertItem(it)
            } else {
                AppLog.logDebug("LocalDating", "has item with id ${it.id} updating it!")
                updateItem(it)
            }
        }
    }

    /**
     * The callback fires only for likers that were not stored before, after their row is inserted;
     * by default it does nothing.
     */
    fun insertLikers(likers: List<Liker>, onNewLiker: (Liker) -> Unit = IgnoreNewLikerCallback) {
        likers.forEach {
            if(getLikerById(it.id) == null) {
                insertLiker(it)
                onNewLiker.invoke(it)
            } else {
                updateLiker(it)
            }
        }
    }

    fun insertMatches(matches: List<Match>, onNewMatch: (Match) -> Unit) {
        matches.forEach {
            val existing = getMatchById(it.id)
            if(existing == null) {
                insertMatch(it)
                onNewMatch.invoke(it)
            } else {
                // The incoming match takes over the locally stored opened value, so a refresh
                // never resets what the user has already opened.
                it.opened = existing.opened
                updateMatch(it)
            }
        }


    }

    fun insertMessages(messages: List<Message>, onNewMessage: (Message) -> Unit) {
        messages.forEach {
            // Every message must carry a remoteId; a null one throws here, and messages earlier in
            // the list stay written.
            val existing = getMessageByUuid(it.remoteId!!)
            if(existing == null) {
                // The generated row id is copied onto the message before the callback, so the
                // callback sees its local id.
                val newId = insertMessage(it)
                it.localId = newId
                onNewMessage.invoke(it)
            } else {
                updateMessage(it)
            }
        }


    }

    /**
     * Works like insertLikers, keyed by offerId, and by default nothing happens for new offers.
     */
    fun insertOffers(offers: List<Offer>, onNewOffer: (Offer) -> Unit = IgnoreNewOfferCallback) {
        offers.forEach {
            val existing = getOfferById(it.offerId)
            if(existing == null) {
                insertOffer(it)
                onNewOffer.invoke(it)
            } else {
                updateOffer(it)
            }
        }


    }

    /**
     * The default callbacks are stateless singletons, so every call that leaves out a callback
     * shares the same one.
     */
    private object IgnoreNewOfferCallback : (Offer) -> Unit  {
        override fun invoke(offer: Offer) {
            // do nothing
        }
    }
    private object IgnoreNewLikerCallback : (Liker) -> Unit  {
        override fun invoke(liker: Liker) {
            // do nothing
        }
    }



}
