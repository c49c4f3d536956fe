/*
 * Holds one purchase event as a value; equality and hashing cover all five fields, so events that
 * differ only in the private status are unequal.
 */
package billing

import fi.jalriria.iap.ProductType
import fi.jalriria.iap.PurchaseEventType

class PurchaseEvent(
    val type: ProductType?,
    val skuId: String?,
    val purchaseToken: String?,
    val requestCode: Int?,
    private val status: PurchaseEventType
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PurchaseEvent) return false

        if (type != other.type) return false
        if (skuId != other.skuId) return false
        if (purchaseToken != other.purchaseToken) return false
        if (requestCode != other.requestCode) return false
        if (status != other.status) return false

        return true
    }

    override fun hashCode(): Int {
        // Nulls hash to 0; each step multiplies by 31 and adds the next field's hash, matching
        // equals field for field.
        var result = type?.hashCode() ?: 0
        result = 31 * result + (skuId?.hashCode() ?: 0)
        result = 31 * result + (purchaseToken?.hashCode() ?: 0)
        result = 31 * result + (requestCode?.hashCode() ?: 0)
        result = 31 * result + status.hashCode()
        return result
    }

    override fun toString(): String {
        // status is private, so this string is the only way callers can see it.
        return "BillingEvent(type=$type, skuId=$skuId, purchaseToken=$purchaseToken, requestCode=$requestCode, status=$status)"
    }
}
