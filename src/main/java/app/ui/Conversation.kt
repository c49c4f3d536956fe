/*
 * Room result row that pairs an embedded match and its latest message with an unread count,
 * exposed as plain properties.
 */
package app.ui

import androidx.room.Embedded

data class Conversation(@Embedded val match: Match, @Embedded private val latestMessage: Message, val unreadMessages: Int) {

    val lastMessage get() = latestMessage.message
    val matchName get() = match.matchName
    val unreadCount get() = unreadMessages
}
