package fi.jalriria.localdating

/**
 * Delivery state of a sent message, in declaration order.
 */
enum class SendStatus {
    SENDING,
    SENT,
    NOT_SEEN,
    SEEN,
}
typealias MessageStatus = SendStatus
