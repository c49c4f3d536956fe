/*
 * Gender values, with NULL as a named constant beside MALE and FEMALE.
 */
package fi.jalriria.localdating

enum class Gender {
    NULL,

    MALE,

    FEMALE
}
