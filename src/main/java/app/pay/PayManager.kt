/*
 * Runs a Google Play subscription purchase for a Flutter method-channel call and reports the
 * outcome through that call's result. startPurchase stores the product ID, order number and
 * result, and shows a loading dialog. It then either queries product details at once or builds a
 * BillingClient and connects, and onBillingSetupFinished runs the query once the connection is up.
 * The query launches the billing flow, and falls back to the older SKU-details query when product
 * details are reported as not supported. The purchase outcome arrives later in onPurchasesUpdated.
 * Because the fields carry state between these asynchronous steps, a second startPurchase
 * overwrites the first call's callback and inputs.
 */
package app.pay

import android.app.Activity
import android.text.TextUtils
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.SkuDetailsParams
import com.valdebex.acce.R
import io.flutter.plugin.common.MethodChannel

/**
 * desc：支付流程相关管理类
 */
class PayManager private constructor(private val activity: Activity) : PurchasesUpdatedListener,
    BillingClientStateListener {
    /**
     * Kept across purchases while it is ready; replaced by a new client whenever it is null or not
     * ready at the start of a purchase.
     */
    private var billingClient: BillingClient? = null
    /**
     * Replaced by every showLoadingDialog call. It is dismissed on each failure path, once the
     * billing flow has launched, or on disconnect.
     */
    private var loadingDialog: AlertDialog? = null

    private var productId: String? = null //商品ID
    private var orderNo: String? = null
    /**
     * The Flutter result that the later asynchronous steps answer; whichever path finishes the
     * purchase uses the callback stored by the latest startPurchase.
     */
    private var callback: MethodChannel.Result? = null

    /**
     * desc：开始购买
     */
    fun startPurchase(
        productId: String,
        orderNo: String,
        callback: MethodChannel.Result
    ) {
        // The inputs are stored before any asynchronous work, so both the direct query and the
        // later connection callback read the same values.
        this.callback = callback
        this.productId = productId
        this.orderNo = orderNo

        showLoadingDialog(activity)
        // A ready client goes straight to the query. Otherwise the query waits for
        // onBillingSetupFinished.
        if (billingClient?.isReady == true) {
            queryProductDetailsForPurchase()
        } else {
            // This object is registered both as the purchase listener and, through
            // startConnection, as the connection listener.
            billingClient = BillingClient.newBuilder(activity.applicationContext)
                .setListener(this)
                .enablePendingPurchases()
                .build()

            // A newly built client is not yet connected, so this starts the connection whose
            // result arrives in onBillingSetupFinished.
            if (!billingClient!!.isReady) {
                billingClient!!.startConnection(this)
            }
        }
    }

    /**
     * desc：查询商品信息-发起购买
     */
    private fun queryProductDetailsForPurchase() {
        // TextUtils.isEmpty is true for both null and "", so a missing product ID or order number
        // ends the call before any query.
        if (TextUtils.isEmpty(productId) || TextUtils.isEmpty(orderNo)) {
            loadingDialog?.dismiss()
            // Every failure path closes the dialog and calls success with an empty string, the
            // same callback that reports a successful purchase.
            callback?.success("")
            return
        }
        val queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder().setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder().setProductId(productId!!).setProductType("subs").build()
                )
            ).build()
        // The callback runs asynchronously. FEATURE_NOT_SUPPORTED switches to the SKU-based query,
        // and every other non-OK code ends the call.
        billingClient?.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {//当前版本的Google Play Billing不支持所请求的功能
                queryProductDetails()
            } else {
                //购买
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    if (productDetailsList.size > 0) {
                        val productDetailsParams: BillingFlowParams.ProductDetailsParams
                        // When the product has subscription offers, the first offer's token is
                        // used. For example, offers [A, B] launch with A's token. Without offers,
                        // no token is set.
                        if (!productDetailsList[0].subscriptionOfferDetails.isNullOrEmpty()) {
                            productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetailsList[0])
                                .setOfferToken(productDetailsList[0].subscriptionOfferDetails!![0]!!.offerToken)
                                .build()
                        } else {
                            productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetailsList[0])
                                .build()
                        }
                        // Only the first returned product is purchased, and orderNo is passed as
                        // the account identifier of the flow.
                        val billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(
                            listOf(productDetailsParams)
                        )
                            .setObfuscatedAccountId(orderNo!!)
                            .build()
                        val responseCode =
                            billingClient?.launchBillingFlow(activity, billingFlowParams)
                                ?.responseCode
                        // OK here only means the purchase screen opened. The callback is answered
                        // later in onPurchasesUpdated, so only the dialog is closed.
                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            loadingDialog?.dismiss()
                        } else {//失败
                            loadingDialog?.dismiss()
                            callback?.success("")
                        }
                    } else {//没有找到商品信息
                        loadingDialog?.dismiss()
                        callback?.success("")
                    }
                } else {//请求商品信息失败
                    loadingDialog?.dismiss()
                    callback?.success("")
                }
            }
        }
    }


    /**
     * desc：查询商品信息（当前版本的Google Play Billing不支持所请求的功能）
     */
    private fun queryProductDetails() {
        // Fallback query through the older SKU-details API. It repeats the same input check and
        // failure handling as the product-details path.
        Log.d("AppPayManager", "queryProductDetails")
        if (TextUtils.isEmpty(productId) || TextUtils.isEmpty(orderNo)) {
            loadingDialog?.dismiss()
            callback?.success("")
            return
        }
        val params = SkuDetailsParams.newBuilder()
        val skuList: MutableList<String> = ArrayList()
        skuList.add(productId!!)
        // A one-item SKU list with type "subs" mirrors the single subscription product of the
        // other path.
        params.setSkusList(skuList).setType("subs")
        billingClient?.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
            //start the purchase flow
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                if (skuDetailsList != null && skuDetailsList.size > 0) {
                    val billingFlowParams =
                        BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList[0]).setObfuscatedAccountId(orderNo!!).build()
                    val responseCode = billingClient?.launchBillingFlow(
                        activity,
                        billingFlowParams
                    )
                        ?.responseCode
                    // As in the product-details path, a successful launch defers the answer to
                    // onPurchasesUpdated.
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        loadingDialog?.dismiss()
                    } else {
                        loadingDialog?.dismiss()
                        callback?.success("")
                    }
                } else {
                    loadingDialog?.dismiss()
                    callback?.success("")
                }
            } else {
                loadingDialog?.dismiss()
                callback?.success("")
            }
        }
    }

    /**
     * desc：loading框
     */
    private fun showLoadingDialog(activity: Activity) {
        // A transparent, undimmed dialog that outside touches cannot close. Its content layout is
        // set only after show().
        loadingDialog = AlertDialog.Builder(activity)
            .create()
        loadingDialog!!.window!!.setDimAmount(0.0f)
        loadingDialog!!.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        loadingDialog!!.setCanceledOnTouchOutside(false)
        loadingDialog!!.show()
        loadingDialog!!.setContentView(R.layout.loading_dialog)
    }

    /**
     * desc：监听购买结果回调
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        list: MutableList<Purchase>?
    ) {
        // Only OK, USER_CANCELED, ITEM_ALREADY_OWNED and DEVELOPER_ERROR answer the callback. Any
        // other code is only logged.
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage
        Log.d("AppPayManager", "onPurchasesUpdated: $responseCode $debugMessage")
        when (responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                if (list != null && list.isNotEmpty()) {
                    // Only the first purchase's token is sent back. For example, with two
                    // purchases the second token is not reported.
                    callback?.success(list[0].purchaseToken)
                } else {
                    callback?.success("")
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                //handle an error caused by a user cancelling the purchase flow - skipping 处理用户取消购买流程引起的错误
                try {
                    callback?.success("")
                } catch (e: Exception) {
                    Log.e("AppPayManager", e.message.toString())
                }
                Log.i("AppPayManager", "onPurchasesUpdated: User canceled the purchase")
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                //the user already owns this item - skipping 用户已拥有该商品
                try {
                    callback?.success("")
                } catch (e: Exception) {
                    Log.e("AppPayManager", e.message.toString())
                }
                Log.i(
                    "AppPayManager",
                    "onPurchasesUpdated: The user already owns this item"
                )
            }
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                //Google Play 不认可当前请求的配置（开发者错误）
                try {
                    callback?.success("")
                } catch (e: Exception) {
                    Log.e("AppPayManager", e.message.toString())
                }
                Log.e(
                    "AppPayManager", "onPurchasesUpdated: Developer error means that Google Play " +
                            "does not recognize the configuration. If you are just getting started, " +
                            "make sure you have configured the application correctly in the " +
                            "Google Play Console. The product ID must match and the APK you " +
                            "are using must be signed with release keys."
                )
            }
        }
    }

    /**
     * desc：监听初始化回调
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // OK continues with the product query using the stored inputs. Any other setup code closes
        // the dialog and ends the call.
        val responseCode = billingResult.responseCode
        when (responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                queryProductDetailsForPurchase()
            }
            else -> {
                loadingDialog?.dismiss()
                callback?.success("")
            }
        }
    }

    /**
     * desc：监听连接断开
     */
    override fun onBillingServiceDisconnected() {
        // Only the dialog is closed. The callback is left unanswered, and the next startPurchase
        // rebuilds the client if it is no longer ready.
        loadingDialog?.dismiss()
    }

    companion object {
        private var instance: PayManager? = null
        /**
         * The instance keeps the activity given on the first call. Later calls return it
         * unchanged, even when they pass a different activity.
         */
        fun getInstance(activity: Activity): PayManager {
            if (instance == null) {
                instance = PayManager(activity)
            }
            return instance!!
        }
    }

}
