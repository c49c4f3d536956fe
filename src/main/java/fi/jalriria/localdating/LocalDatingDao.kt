package fi.jalriria.localdating

import androidx.lifecycle.LiveData
import app.ui.Conversation
import app.ui.Liker
import app.ui.Match
import app.ui.Message2
import app.ui.Offer
import app.ui.UsageItem

abstract class LocalDatingDao {

    data class LikersInfo(val likersCount: Int, val randomProfilePhoto: String?)
    data class NotificationCounts(val unreadCount: Int, val unopenedMatches: Int)
    data class MatchDetails(val match: Match, val unreadCount: Int)

    abstract  fun insertItem(item: UsageItem): Long

    abstract fun updateItem(item: UsageItem) : Int

    abstract fun getItemById(id: Int): UsageItem?

    abstract fun observeItems() : LiveData<List<UsageItem>>

    abstract fun insertLiker(liker: Liker): Long

    abstract fun updateLiker(liker: Liker) : Int

    abstract fun getLikerById(id: String): Liker?

    abstract fun observeLiker(id: String): LiveData<Liker?>

    abstract fun observeLikers(): LiveData<List<Liker>>

    abstract fun getMatchById(id: String): Match?

    abstract fun observeMatch(id: String): LiveData<Match?>

    abstract fun getAllItems(): List<UsageItem>

    abstract fun deleteLiker(liker: Liker): Int

    abstract fun insertMessage(message: Message2): Long

    abstract fun updateMessage(message: Message2) : Int

    abstract fun getMessageByUuid(uuid: String): Message2?

    abstract fun getMessageById(id: Long): Message2?

    abstract fun insertOffer(offer: Offer): Long

    abstract fun updateOffer(offer: Offer) : Int

    abstract fun getOfferById(id: String): Offer?

    abstract fun observeOffer(id: String): LiveData<Offer?>

    abstract fun getOffers(): List<Offer>

    abstract fun observeOffers(): LiveData<List<Offer>>

    abstract fun getAllOffers(): List<Offer>

    abstract fun insertMatch(match: Match): Long

    abstract fun updateMatch(match: Match) : Int

    abstract fun deleteOffer(offer: Offer): Int

    abstract fun deleteMessage(message: Message2): Int

    abstract fun deleteMatch(match: Match): Int


    abstract fun observeMatches(): LiveData<List<Match>>

    abstract fun observeMatchDetails(): LiveData<List<MatchDetails>>

    abstract fun observeMessages(id: String): LiveData<List<Message2>>

    abstract fun getLatestMatch(): Match?

    abstract fun getLatestMessage(): Message2?

    abstract fun getLatestOffer(): Offer?

    abstract fun observeLikersInfo(): LiveData<LikersInfo>

    abstract fun observeSummaries(): LiveData<List<Conversation>>

    abstract fun observeNotificationCounts(): LiveData<NotificationCounts>

    /**
     * Upserts by id: a lookup then an insert or update per item, so each item costs two DAO calls.
     */
    fun insertItems(items: List<UsageItem>) {
        AppLog.logger.logDebug("LocalDating", "inserting items $items")

        items.forEach {
            if(getItemById(it.id) == null) {
             AppLog.logger.logDebug("LocalDating", "doesn't have item with id ${it.id}, creating it")
                insertItem(it)
            } else {
                AppLog.logger.logDebug("LocalDating", "has item with id ${it.id} updating it!")
                updateItem(it)
            }
        }
    }

    /**
     * onNewLiker fires only for likers absent before this call; updates stay silent. A liker
     * repeated in the list is inserted once and then updated.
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
                // Keeps the local opened flag so a server refresh does not mark a viewed match
                // unopened again.
                it.opened = existing.opened
                updateMatch(it)
            }
        }


    }

    /**
     * Matches on remoteId, which must be non-null here or the !! throws.
     */
    fun insertMessages(messages: List<Message2>, onNewMessage: (Message2) -> Unit) {
        messages.forEach {
            val existing = getMessageByUuid(it.remoteId!!)
            if(existing == null) {
                val newId = insertMessage(it)
                // Writes the generated row id back so the callback receives the stored message's
                // localId.
                it.localId = newId
                onNewMessage.invoke(it)
            } else {
                updateMessage(it)
            }
        }


    }

    /**
     * Keyed on offerId; onNewOffer runs only on first insert.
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
     * Default callback used when the caller needs no new-offer notification.
     */
    private object IgnoreNewOfferCallback : (Offer) -> Unit  {
        override fun invoke(p1: Offer) {
            // do nothing
        }
    }
    private object IgnoreNewLikerCallback : (Liker) -> Unit  {
        override fun invoke(p1: Liker) {
            // do nothing
        }
    }



}
