package app.ui

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * A push from an A/B test: shown only when all three fields are there.
 */
@Keep
data class AbTestMessage(
    @SerializedName("id") val id: String?,
    @SerializedName("title") val title: String?,
    @SerializedName("body") val body: String?
)
