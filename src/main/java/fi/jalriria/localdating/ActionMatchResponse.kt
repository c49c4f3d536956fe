/*
 * Gson payload holding an item list and an optional match, null when absent.
 */
package fi.jalriria.localdating

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ActionMatchResponse(
    @SerializedName("items") val items: List<ItemResponse>,
    @SerializedName("match") val match: MatchResponse?
)
