package fi.jalriria.localdating

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName as c_2

/**
 * Kept so that shrinking does not rename the fields that JSON maps onto.
 */
@Keep
data class PhotoResponse(
    @c_2("id") val id: String
)
