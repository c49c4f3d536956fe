/*
 * Enumerates the four swipe outcomes, from NONE to SUPER_LIKE.
 */
package fi.jalriria.localdating

enum class SwipeAction {

    NONE,
    LIKE,
    NOPE,
    SUPER_LIKE;
}
