package fi.jalriria.localdating

import androidx.annotation.Keep
import app.ui.Liker
import app.ui.Offer
import com.google.gson.annotations.SerializedName as c_2
import java.util.Date

@Keep
data class OfferResponse(
    @c_2("id") val id: String,
    @c_2("profile") val profile: ProfileResponse,
    @c_2("distance") val distance: Float,
    @c_2("type") val type: Int,
    @c_2("time") val time: Date
) {
    /**
     * New offers start with no swipe action; fetchType is stored by its ordinal, so reordering
     * SortOrder changes the meaning of stored values.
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
     * Uses the profile id, not the offer id, so a liker is keyed by person.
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
