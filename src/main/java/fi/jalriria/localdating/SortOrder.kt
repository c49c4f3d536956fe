/*
 * Two-valued sort order: IN_ORDER or OUT_OF_ORDER.
 */
package fi.jalriria.localdating

enum class SortOrder {
    IN_ORDER,

    OUT_OF_ORDER
}
