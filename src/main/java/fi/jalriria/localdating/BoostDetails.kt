/*
 * Gson payload for a boost window between start and end dates, with a numeric multiplier.
 */
package fi.jalriria.localdating

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.util.Date

@Keep
data class BoostDetails(@SerializedName("start") val start: Date,
                        @SerializedName("end") val end: Date,
                        @SerializedName("multiplier") val multiplier: Double)
