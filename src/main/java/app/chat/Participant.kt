package app.chat

/**
 * A person in the chat, by the id that their messages' getSenderId gives.
 */
interface Participant {
    fun getId(): Long
    /**
     * Shown above each message; a sender with no participant shows an empty name.
     */
    fun getName(): String
}
