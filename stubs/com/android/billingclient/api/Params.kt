// Stand-in for Google Play Billing (not served by any registry): the request parameters.
package com.android.billingclient.api

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder internal constructor() {
            private var productId = ""
            private var productType = ""

            fun setProductId(productId: String): Builder = apply { this.productId = productId }

            fun setProductType(productType: String): Builder = apply { this.productType = productType }

            /**
             * Play Billing throws when the product id or type was never set; this stub builds a
             * product with empty strings.
             */
            fun build() = Product(productId, productType)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var productList = listOf<Product>()

        fun setProductList(productList: List<Product>): Builder = apply { this.productList = productList }

        /**
         * Play Billing rejects an empty product list here; this stub accepts it.
         */
        fun build() = QueryProductDetailsParams(productList)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class SkuDetailsParams private constructor(val skusList: List<String>, val type: String) {
    class Builder internal constructor() {
        private var skusList = listOf<String>()
        private var type = ""

        fun setSkusList(skusList: List<String>): Builder = apply { this.skusList = skusList }

        fun setType(type: String): Builder = apply { this.type = type }

        fun build() = SkuDetailsParams(skusList, type)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(
    val productDetailsParamsList: List<ProductDetailsParams>,
    val skuDetails: SkuDetails?,
    val obfuscatedAccountId: String?
) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails, val offerToken: String?) {
        class Builder internal constructor() {
            private var productDetails: ProductDetails? = null
            private var offerToken: String? = null

            fun setProductDetails(productDetails: ProductDetails): Builder = apply { this.productDetails = productDetails }

            fun setOfferToken(offerToken: String): Builder = apply { this.offerToken = offerToken }

            fun build() = ProductDetailsParams(productDetails!!, offerToken)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var productDetailsParamsList = listOf<ProductDetailsParams>()
        private var skuDetails: SkuDetails? = null
        private var obfuscatedAccountId: String? = null

        fun setProductDetailsParamsList(list: List<ProductDetailsParams>): Builder =
            apply { productDetailsParamsList = list }

        fun setSkuDetails(skuDetails: SkuDetails): Builder = apply { this.skuDetails = skuDetails }

        fun setObfuscatedAccountId(accountId: String): Builder = apply { obfuscatedAccountId = accountId }

        /**
         * Play Billing throws when neither product details nor SKU details were set; this stub
         * builds anyway.
         */
        fun build() = BillingFlowParams(productDetailsParamsList, skuDetails, obfuscatedAccountId)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
