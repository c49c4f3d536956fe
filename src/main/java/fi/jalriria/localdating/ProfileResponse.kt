/*
 * Holds one profile parsed from JSON by Gson, each property bound to its JSON key through a
 * field-level SerializedName, with Keep stopping shrinking from removing or renaming it.
 */
package fi.jalriria.localdating

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ProfileResponse(
    @field:SerializedName("id") val id: String,
    @field:SerializedName("name") val name: String,
    @field:SerializedName("age") val age: Int,
    @field:SerializedName("photo") val photo: String,
    @field:SerializedName("photos") val photos: List<String>,
    @field:SerializedName("description") val description: String,
    @field:SerializedName("gender_id") val genderId: Int
)
