/*
 * The states a message moves through, from sending to seen.
 */
package fi.jalriria.localdating

enum class MessageStatus {
    SENDING,
    SENT,
    NOT_SEEN,
    SEEN,
}
