package app.ui

/**
 * latestMessage is private, so only its message text is exposed through lastMessage.
 */
data class Conversation(val match: Match, private val latestMessage: Message2, val unreadMessages: Int) {

    val lastMessage get() = latestMessage.message
    val matchName get() = match.matchName
    val unreadCount get() = unreadMessages
}
