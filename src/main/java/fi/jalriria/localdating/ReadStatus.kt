/*
 * Three read states, ordered from not seen through seen to opened.
 */
package fi.jalriria.localdating

enum class ReadStatus {
    NOT_SEEN,
    SEEN,
    OPENED,
}
