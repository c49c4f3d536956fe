package billing

/**
 * What the screens show of a product from the store. currencyCode holds the currency's symbol
 * where one is known; the periods are ISO-8601 ("P1W", "P1Y") and empty where the store gives none.
 */
data class SkuDetails2(
    val sku: String,
    val title: String,
    val description: String,
    val type: String,
    val price: String,
    val originalPrice: String,
    val currencyCode: String,
    val priceMicros: Long,
    val subscriptionPeriod: String,
    val freeTrialPeriod: String,
    val introductoryPrice: String,
    val introductoryPricePeriod: String
)
