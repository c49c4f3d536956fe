/*
 * Gson model of a subscription's expiry time, null when the expires_at field is absent.
 */
package fi.jalriria.localdating

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.util.Date

@Keep
data class Subscription (
        @field:SerializedName("expires_at") val expiresAt: Date?
)
