// Stand-in for Google Play Billing (not served by any registry): what the store answers with.
package com.android.billingclient.api

/** A subscription ("subs") comes with one base offer; other products with none. */
class ProductDetails(val productId: String, val productType: String) {
    class SubscriptionOfferDetails(val offerToken: String)

    val subscriptionOfferDetails: List<SubscriptionOfferDetails>? =
        if (productType == "subs") listOf(SubscriptionOfferDetails("$productId:base")) else null
}

class SkuDetails(val sku: String, val type: String)

class Purchase(val purchaseToken: String)
