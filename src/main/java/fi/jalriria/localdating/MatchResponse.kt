/*
 * Converts a match decoded from a server JSON response into the app's Match model, copying profile
 * fields from the nested offer and storing enum choices as their ordinals.
 */
package fi.jalriria.localdating

import androidx.annotation.Keep
import app.ui.Match
import com.google.gson.annotations.SerializedName
import java.util.Date

@Keep
data class MatchResponse(
    @SerializedName("id")
    val id: String,
    @SerializedName("offer")
    val offer: OfferResponse,
    @SerializedName("time")
    val time: Date
) {
    /**
     * Callers that omit the arguments get a NOT_SEEN match sorted IN_ORDER.
     */
    fun toMatch(
        matchState: ReadStatus = ReadStatus.NOT_SEEN,
        fetchType: SortOrder = SortOrder.IN_ORDER
    ): Match {
        // offer.type must be a valid index into OfferCause.values(); the same cause is passed as
        // both arguments to Resolver.resolve.
        return Match(
            matchId = id,
            name = offer.profile.name,
            age = offer.profile.age,
            photoUri = offer.profile.photo,
            photoUris = offer.profile.photos,
            description = offer.profile.description,
            distance = offer.distance,
            offerCause = OfferCause.Resolver
                .resolve(OfferCause.values()[offer.type], OfferCause.values()[offer.type])
                .ordinal,
            createdAt = time,
            readStatus = matchState.ordinal,
            sortOrder = fetchType.ordinal
        )
    }
}
