package app.ui

import androidx.core.app.NotificationManagerCompat
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import fi.jalriria.localdating.MainApplication
import fi.jalriria.localdating.MessageStatus
import fi.jalriria.localdating.SortOrder
import fi.jalriria.localdating.R
import app.chat.MessageDetails
import java.util.Date

@Entity(tableName = "message")
class Message(
  @ColumnInfo(name = "message_remote_id")
  val remoteId: String? = null,
  @ColumnInfo(name = "message_match_id")
  val foreignMatchId: String,
  @ColumnInfo(name = "message_text")
  override val message: String?,
  @ColumnInfo(name = "message_created_at")
  override val createdAt: Date,
  @ColumnInfo(name = "message_own")
  val isOwnMessage: Boolean,
  @ColumnInfo(name = "message_photo_uri")
  val photoUri: String? = null,
  @ColumnInfo(name = "message_state")
  var messageState: Int = MessageStatus.NOT_SEEN.ordinal,
  @ColumnInfo(name = "message_fetch_type")
  val messageFetchType: Int = SortOrder.IN_ORDER.ordinal,
  @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "message_local_id")
  var localId: Long? = null
) : MessageDetails {

  override val imageUri: String?
    get() = photoUri

  /**
   * There are only two sender ids: -1 when isOwnMessage is true, 1 otherwise.
   */
  override fun getSenderId(): Long {
    return if (isOwnMessage) {
      -1L
    } else {
      1L
    }
  }

  fun requireLocalId(): Long = localId!!

  fun showNotification(mainApplication: MainApplication) {
    // The match must already be in itemStore; if it is missing, this throws before anything is
    // shown.
    val match = mainApplication.itemStore.getMatchById(foreignMatchId)!!

    // The local key, narrowed to Int, is both the notification id and the reply PendingIntent
    // request code, so each message gets its own notification slot.
    val localId = requireLocalId().toInt()

    // Remote strings are optional templates: when one is set it is formatted with the match name
    // or text, otherwise the plain value is used. For example, with no title template the title is
    // just match.name.
    val title = mainApplication.getOptionalRemoteString("message_notification_title")
      ?.format(match.name) ?: match.name
    // A null or empty text means a photo-only message, so the body falls back to a photo notice
    // instead of the text.
    val text = if (message.isNullOrEmpty()) {
      mainApplication.getOptionalRemoteString("photo_notification_message")
        ?.format(match.name) ?: mainApplication.getString(R.string.sent_a_photo)
    } else {
      mainApplication.getOptionalRemoteString("message_notification_message")
        ?.format(message) ?: message
    }

    val notificationManager = NotificationManagerCompat.from(mainApplication)

    val notification = mainApplication.buildNotification(
      title,
      text,
      mainApplication.createNotificationPendingIntent(match.id)
    )
      .addReplyAction(mainApplication, match.id, localId)
      .build()

    notifyUnlessInstantApp(notificationManager, mainApplication, localId, notification)
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is Message) return false

    if (remoteId != other.remoteId) return false
    if (foreignMatchId != other.foreignMatchId) return false
    if (message != other.message) return false
    if (createdAt != other.createdAt) return false
    if (isOwnMessage != other.isOwnMessage) return false
    if (imageUri != other.imageUri) return false
    if (messageState != other.messageState) return false
    if (messageFetchType != other.messageFetchType) return false
    if (localId != other.localId) return false

    return true
  }

  override fun hashCode(): Int {
    var result = remoteId?.hashCode() ?: 0
    result = 31 * result + foreignMatchId.hashCode()
    result = 31 * result + (message?.hashCode() ?: 0)
    result = 31 * result + createdAt.hashCode()
    result = 31 * result + (if (isOwnMessage) 1 else 0)
    result = 31 * result + (imageUri?.hashCode() ?: 0)
    result = 31 * result + messageState
    result = 31 * result + messageFetchType
    result = 31 * result + (localId?.hashCode() ?: 0)
    return result
  }

  override fun toString(): String {
    return "Message(remoteId=$remoteId, foreignMatchId=$foreignMatchId, message=$message, createdAt=$createdAt, ownMessage=$isOwnMessage, photoUri=$imageUri, messageState=$messageState, messageFetchType=$messageFetchType, localId=$localId)"
  }
}
