package billing

/**
 * The outcome of a purchase or subscription request, for the screen that made it.
 */
data class PurchaseResult(val requestCode: Int, val success: Boolean)
