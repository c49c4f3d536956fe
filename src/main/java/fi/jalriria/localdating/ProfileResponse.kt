package fi.jalriria.localdating

import androidx.annotation.Keep

/**
 * Keys in the annotations are the wire names; renaming a property is safe only while its key stays
 * the same.
 */
@Keep
data class ProfileResponse(
    @field:u9.c_2("id") val id: String,
    @field:u9.c_2("name") val name: String,
    @field:u9.c_2("age") val age: Int,
    @field:u9.c_2("photo") val photo: String,
    @field:u9.c_2("photos") val photos: List<String>,
    @field:u9.c_2("description") val description: String,
    @field:u9.c_2("gender_id") val genderId: Int
)
