package fi.jalriria.localdating

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName as JsonName

/**
 * Kept for reflection-based JSON mapping; a null subscription is allowed.
 */
@Keep
data class SubscriptionResponse (
        @field:JsonName("items") val items: List<ItemResponse>,
        @field:JsonName("subscription") val subscription: Subscription?
)
