/*
 * Holds match preferences and the user's own profile decoded from a server JSON response, and
 * writes them into a UserDetails store under fixed keys. Calling save with the store is the only
 * way these values leave the object; each put runs in order inside one with block.
 */
package fi.jalriria.localdating

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import fi.jalriria.localdating.pages.PhotoPage
import java.util.Date

@Keep
data class MatchConfigurationResponse(
    @SerializedName("distance")
    val distance: Float,
    @SerializedName("gender_id")
    val genderId: Int,
    @SerializedName("min_age")
    val minAge: Int,
    @SerializedName("max_age")
    val maxAge: Int,
    @SerializedName("birth_date")
    val birthDate: Date,
    @SerializedName("profile")
    val profile: ProfileResponse,
) {
    fun save(userDetails: UserDetails) {
        with(userDetails) {
            putFloat("distance_max", distance)
            // The preferred gender id is compared with the position of MALE in Gender, so the flag
            // is true only when the server's number equals that ordinal.
            putBoolean("interested_in_man", genderId == Gender.MALE.ordinal)
            putInt("age_range_min", minAge)
            putInt("age_range_max", maxAge)
            putString("name", profile.name)
            putDate("birth_date", birthDate)
            // The main profile photo goes first, followed by the other photos
            val imagesWithProfile = profile.photos.toMutableList().also { it.add(0, profile.photo) }
            // toMutableList copies the photo list, so the profile's own list is left unchanged;
            // for photo p and photos [a, b] the candidates are [p, a, b], each created with true.
            putCandidateList("profile_images_candidates", imagesWithProfile.map { s -> PhotoPage.PhotoCandidate(s, true) })
            putBoolean("is_man", profile.genderId == Gender.MALE.ordinal)
            putString("profile_id", profile.id)
            putString("description", profile.description)
        }
    }
}
