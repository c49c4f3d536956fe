/*
 * Gson model of one item's use count and next availability; toItem copies its three fields into
 * the app.ui Item stored by itemStore.
 */
package fi.jalriria.localdating

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

import app.ui.Item as UsageItem

import java.util.Date

@Keep
data class ItemResponse(@SerializedName("itemId") val id: Int, @SerializedName("uses") val uses: Int, @SerializedName("nextAvailableAt") val nextAvailableAt: Date?) {

    fun toItem(): UsageItem {
        return UsageItem(id, uses, nextAvailableAt)
    }
}
