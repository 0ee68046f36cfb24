// Stand-in for Google Play Billing (not served by any registry; billing is not rebuilt). It is a
// store that knows every product and where nothing is ever bought: setup succeeds, a query finds
// the product asked for, the purchase flow launches and reports that the user cancelled. Answers
// reach the listeners on the main looper, as Play's do. Only a test's own call may change them.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingResult(val responseCode: Int, val debugMessage: String = "")

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    var isReady = false
        private set

    private val main = Handler(Looper.getMainLooper())

    object BillingResponseCode {
        const val FEATURE_NOT_SUPPORTED = -2
        const val OK = 0
        const val USER_CANCELED = 1
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null

        fun setListener(listener: PurchasesUpdatedListener): Builder = apply { this.listener = listener }

        fun enablePendingPurchases(): Builder = this

        fun build(): BillingClient = BillingClient(listener!!)
    }

    fun startConnection(stateListener: BillingClientStateListener) {
        val code = setupResponse
        main.post {
            isReady = code == BillingResponseCode.OK
            stateListener.onBillingSetupFinished(BillingResult(code))
        }
    }

    fun queryProductDetailsAsync(
        params: QueryProductDetailsParams,
        listener: (BillingResult, List<ProductDetails>) -> Unit
    ) {
        val code = productDetailsResponse
        val found = if (code == BillingResponseCode.OK && productsFound) {
            params.productList.map { ProductDetails(it.productId, it.productType) }
        } else {
            emptyList()
        }
        main.post { listener(BillingResult(code), found) }
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: (BillingResult, List<SkuDetails>?) -> Unit) {
        val found = if (productsFound) params.skusList.map { SkuDetails(it, params.type) } else emptyList()
        main.post { listener(BillingResult(BillingResponseCode.OK), found) }
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val code = launchResponse
        if (code == BillingResponseCode.OK) {
            val token = purchaseToken
            main.post {
                if (token == null) {
                    listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
                } else {
                    listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(Purchase(token)))
                }
            }
        }
        return BillingResult(code)
    }

    companion object {
        // How the store answers. Nothing in the app sets these; tests do.
        var setupResponse = BillingResponseCode.OK
        var productDetailsResponse = BillingResponseCode.OK
        var productsFound = true
        var launchResponse = BillingResponseCode.OK
        /** The token of the purchase the next flow reports; null reports a cancelled flow. */
        var purchaseToken: String? = null

        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder()
    }
}
