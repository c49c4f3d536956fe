/*
 * Gson model of one offer from the server, kept intact by @Keep through code shrinking and
 * converted into the UI's Offer or Liker types.
 */
package fi.jalriria.localdating

import androidx.annotation.Keep
import app.ui.Liker
import app.ui.Offer
import com.google.gson.annotations.SerializedName
import java.util.Date

@Keep
data class OfferResponse(
    @SerializedName("id") val id: String,
    @SerializedName("profile") val profile: ProfileResponse,
    @SerializedName("distance") val distance: Float,
    @SerializedName("type") val type: Int,
    @SerializedName("time") val time: Date
) {
    /**
     * Copies the profile fields flat and passes SwipeAction.NONE and the fetch type as enum
     * ordinals, so reordering those enum constants changes the numbers produced.
     */
    fun toOffer(fetchType: SortOrder = SortOrder.IN_ORDER): Offer =
        Offer(
            id,
            profile.name,
            profile.age,
            profile.photo,
            profile.photos,
            profile.description,
            distance,
            type,
            SwipeAction.NONE.ordinal,
            time,
            fetchType.ordinal
        )

    /**
     * Takes the profile's id instead of the offer id and leaves out the offer type and the fetch
     * order.
     */
    fun toLiker(): Liker = Liker(
        profile.id,
        profile.name,
        profile.age,
        profile.photo,
        profile.photos,
        profile.description,
        distance,
        SwipeAction.NONE.ordinal,
        time
    )
}
