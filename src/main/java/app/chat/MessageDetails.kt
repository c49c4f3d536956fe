package app.chat

import java.util.Date

/**
 * A chat message as the chat screen shows it.
 */
interface MessageDetails {
    /**
     * Null or empty for a message that only carries a photo.
     */
    val message: String?
    val createdAt: Date
    val imageUri: String?

    /** -1 for the user's own messages, else the other participant's id. */
    fun getSenderId(): Long
}
