package app.chat

/** The details the chat list shows of a message. */
typealias MessageDetails = Message2

/**
 * A person in the chat, by the id that their messages' getSenderId gives.
 */
interface Participant {
    fun getId(): Long
    fun getName(): String
}
