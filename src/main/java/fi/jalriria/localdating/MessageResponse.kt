/*
 * Converts a chat message decoded from a server JSON response into the app's Message model,
 * linking it to its match only by the nested match's id.
 */
package fi.jalriria.localdating

import androidx.annotation.Keep
import app.ui.Message
import com.google.gson.annotations.SerializedName
import java.util.Date

@Keep
data class MessageResponse(
    @SerializedName("id")
    val id: String,
    @SerializedName("match")
    val match: MatchResponse,
    @SerializedName("ownMessage")
    val ownMessage: Boolean,
    @SerializedName("message")
    val message: String?,
    @SerializedName("photo")
    val photo: String?,
    @SerializedName("time")
    val time: Date
) {
    /**
     * Every converted message starts as MessageStatus.NOT_SEEN; ownMessage becomes isSent.
     */
    fun toMessage(
        fetchType: SortOrder = SortOrder.IN_ORDER
    ): Message {
        // Text and photo are both nullable and passed through as they are, so a message may carry
        // text, a photo, both or neither; the fetch type is stored as its ordinal.
        return Message(
            remoteId = id,
            foreignMatchId = match.id,
            message = message,
            createdAt = time,
            isOwnMessage = ownMessage,
            photoUri = photo,
            messageState = MessageStatus.NOT_SEEN.ordinal,
            messageFetchType = fetchType.ordinal
        )
    }
}
