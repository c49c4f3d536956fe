/*
 * Enum distinguishing SUBSCRIPTION from ITEM; ordinals follow declaration order.
 */
package fi.jalriria.iap

enum class ProductType {
    SUBSCRIPTION,
    ITEM
}
