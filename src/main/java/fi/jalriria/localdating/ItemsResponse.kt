package fi.jalriria.localdating

import androidx.annotation.Keep

/**
 * Items may be null when the server omits the field.
 */
@Keep
data class ItemsResponse(@u9.c_2("items") val items: List<ItemResponse>?) {

}
