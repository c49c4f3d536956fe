/*
 * Three-state enum, with LOADING beside subscribed and not subscribed.
 */
package fi.jalriria.iap

enum class SubscriptionStatus {
    LOADING,
    SUBSCRIBED,
    NOT_SUBSCRIBED
}
