/*
 * Gson model for a response body holding a count of viewers.
 */
package fi.jalriria.localdating

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ViewersResponse(
        @SerializedName("viewers")
        val viewers: Int
)
