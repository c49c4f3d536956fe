package inappbilling

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

/**
 * A purchase that passed the signature check.
 */
data class PurchaseInfo(val sku: String, val token: String)

interface PricesListener {
    /** Prices by SKU, as the store formats them. */
    fun onPricesLoaded(iapKeyPrices: Map<String, String>)
}

interface PurchasesUpdateHandler {
    /** A purchase flow that ended without a verified purchase, with what the store said. */
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

/**
 * Each verified SKU reaches exactly one of these, chosen by new or replayed and subscription or
 * not.
 */
interface PurchaseInfoListener {
    fun onSubscriptionPurchased(purchaseInfo: PurchaseInfo)
    fun onSubscriptionUpdated(purchaseInfo: PurchaseInfo)
    fun onProductPurchased(purchaseInfo: PurchaseInfo)
    fun onPurchaseInfoChanged(purchaseInfo: PurchaseInfo)
}
