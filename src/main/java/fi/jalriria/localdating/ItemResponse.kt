package fi.jalriria.localdating

import androidx.annotation.Keep

import app.ui.UsageItem

import java.util.Date

@Keep
data class ItemResponse(@u9.c_2("itemId") val id: Int, @u9.c_2("uses") val uses: Int, @u9.c_2("nextAvailableAt") val nextAvailableAt: Date?) {

    /**
     * Copies the three fields one-to-one; a null nextAvailableAt stays null.
     */
    fun toItem(): UsageItem {
        return UsageItem(id, uses, nextAvailableAt)
    }
}
