/*
 * Drives googlePay through the Dart channel against a fresh MainActivity and checks the answer for
 * each store outcome. setUp clears PayManager's kept instance by reflection so that each test's
 * own activity is used. restoreTheStore puts BillingClient's static switches back afterwards so
 * that no test's setting leaks into the next. Each failing or unpaid path must answer "" and leave
 * the latest dialog closed.
 */
package app.pay

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.valdebex.acce.Dart
import com.valdebex.acce.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PayManagerTest {
    private lateinit var dart: Dart

    @Before
    fun setUp() {
        // PayManager keeps the first activity it is given; each test has its own.
        PayManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        dart = Dart(Robolectric.buildActivity(MainActivity::class.java).setup().get())
    }

    @After
    fun restoreTheStore() {
        // These are the values the tests start from: each stage succeeds, the product exists, and
        // there is no purchase token, so a purchase answers "".
        BillingClient.setupResponse = BillingResponseCode.OK
        BillingClient.productDetailsResponse = BillingResponseCode.OK
        BillingClient.productsFound = true
        BillingClient.launchResponse = BillingResponseCode.OK
        BillingClient.purchaseToken = null
    }

    private fun googlePay() = dart.call("googlePay", mapOf("googleProductID" to "vip_month", "orderNo" to "order-1"))

    @Test
    fun anUnpaidPurchaseAnswersEmptyAndClosesTheDialog() {
        // With no token the purchase ends unpaid; it answers "" rather than an error.
        assertEquals("", googlePay())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun aPurchaseAnswersItsToken() {
        BillingClient.purchaseToken = "token-1"
        assertEquals("token-1", googlePay())
    }

    @Test
    fun storeFailuresAnswerEmpty() {
        // "never" must not come back: each of the three failures below has to end the flow before
        // any token is returned.
        BillingClient.purchaseToken = "never"
        BillingClient.setupResponse = BillingResponseCode.ERROR
        assertEquals("", googlePay())
        // Each failure is undone before the next one is set, so each assertion tests one stage
        // alone: setup, product lookup, then launch.
        BillingClient.setupResponse = BillingResponseCode.OK
        BillingClient.productsFound = false
        assertEquals("", googlePay())
        BillingClient.productsFound = true
        BillingClient.launchResponse = BillingResponseCode.ERROR
        assertEquals("", googlePay())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun anOldPlayStoreFallsBackToTheSkuQuery() {
        // If the product-details query is not supported, the purchase must still reach the token
        // by the older SKU query.
        BillingClient.productDetailsResponse = BillingResponseCode.FEATURE_NOT_SUPPORTED
        BillingClient.purchaseToken = "sku-token"
        assertEquals("sku-token", googlePay())
    }

    @Test
    fun aSecondPurchaseReusesTheReadyClient() {
        // The first purchase leaves PayManager with a ready client. The second can pass despite
        // the setup error only if it skips setup.
        assertEquals("", googlePay())
        // A new client would fail its setup now.
        BillingClient.setupResponse = BillingResponseCode.ERROR
        BillingClient.purchaseToken = "token-2"
        assertEquals("token-2", googlePay())
    }
}
