/*
 * Enum of three step constants, ordinals fixed by declaration order.
 */
package fi.jalriria.iap

enum class InitStep {
    INITIALIZE,
    DETAILS,
    TRANSACTIONS
}
