package fi.jalriria.localdating

import androidx.annotation.Keep

/**
 * Kept so R8 does not rename the fields Gson fills by name.
 */
@Keep
data class ItemErrorResponse(@u9.c_2("items") val items: List<ItemResponse>?, @u9.c_2("error") val error: String?) {

}
