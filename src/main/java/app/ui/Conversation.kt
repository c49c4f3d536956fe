package app.ui

import androidx.room.Embedded
import app.ui.Message as Message2

/**
 * latestMessage is private, so only its message text is exposed through lastMessage.
 */
data class Conversation(@Embedded val match: Match, @Embedded private val latestMessage: Message2, val unreadMessages: Int) {

    val lastMessage get() = latestMessage.message
    val matchName get() = match.matchName
    val unreadCount get() = unreadMessages
}
