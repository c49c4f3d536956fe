/*
 * Gson model of a response giving item records and an optional subscription.
 */
package fi.jalriria.localdating

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class SubscriptionResponse (
        @field:SerializedName("items") val items: List<ItemResponse>,
        @field:SerializedName("subscription") val subscription: Subscription?
)
