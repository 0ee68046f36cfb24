// Stand-in for Google Play Billing's listeners (not served by any registry), under the names the
// code gives them.
package billing

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

interface PurchasesListener {
    fun onPurchasesUpdated(billingResult: BillingResult, list: MutableList<Purchase>?)
}

interface ConnectionStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)

    fun onBillingServiceDisconnected()
}
