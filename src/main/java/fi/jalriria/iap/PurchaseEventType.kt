/*
 * Enum of five purchase event kinds, UPDATE through CONSUME_FAILED.
 */
package fi.jalriria.iap

enum class PurchaseEventType {
    UPDATE,
    ERROR,
    SUCCESS,
    CONSUMED,
    CONSUME_FAILED
}
