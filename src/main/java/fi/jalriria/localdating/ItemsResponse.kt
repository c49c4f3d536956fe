/*
 * Gson model for a response body holding an optional items list.
 */
package fi.jalriria.localdating

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ItemsResponse(@SerializedName("items") val items: List<ItemResponse>?) {

}
