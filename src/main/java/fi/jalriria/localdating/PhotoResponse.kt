/*
 * Gson model holding only a photo's id, kept by @Keep.
 */
package fi.jalriria.localdating

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class PhotoResponse(
    @SerializedName("id") val id: String
)
