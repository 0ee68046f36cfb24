/*
 * Checks MainActivity's answers on "native_plugin" and its events on "flutter_plugin", using the
 * Dart helper on a new activity for each test. Device facts are set through ShadowBuild and the
 * default Locale before the call that reads them. Connection callbacks are invoked directly on the
 * activity and must reach Dart in the order they were made. A method the activity does not know
 * answers notImplemented.
 */
package com.valdebex.acce

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import com.meiqia.meiqiasdk.util.MQIntentBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity
    private lateinit var dart: Dart

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dart = Dart(activity)
    }

    @Test
    fun deviceFactsComeFromTheRunningDevice() {
        ShadowBuild.setBrand("acme")
        ShadowBuild.setModel("X1")
        ShadowBuild.setVersionRelease("15")
        // A region is given so the test can show that only the language part, "de", is returned.
        Locale.setDefault(Locale.forLanguageTag("de-AT"))
        // Brand and model are joined with "-": "acme" and "X1" give "acme-X1".
        assertEquals("acme-X1", dart.call("getDeviceName"))
        assertEquals("15", dart.call("getSysVersion"))
        assertEquals("de", dart.call("getSysLanguage"))
    }

    @Test
    fun getDeviceIdIsTheSha256OfAndroidId() {
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "abc")
        // The stored id "abc" never comes back as it is; only the lower-case hex of its SHA-256
        // does.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", dart.call("getDeviceId"))
    }

    @Test
    fun thirdPartySdksAreStartedAndEventsLogged() {
        // AppsFlyer tries its servers: send it to a closed port on this machine.
        for (scheme in listOf("http", "https")) {
            // Port 9 on loopback is closed, so every HTTP and HTTPS request the SDK makes is
            // refused at once instead of leaving the machine.
            System.setProperty("$scheme.proxyHost", "127.0.0.1")
            System.setProperty("$scheme.proxyPort", "9")
        }
        // Both calls answer true at once; the event is written later.
        assertEquals(true, dart.call("initAndroidThirdSDK"))
        val values = mutableMapOf<String, Any>("af_revenue" to 1)
        assertEquals(true, dart.call("afLogEvent", mapOf("eventName" to "af_purchase", "eventValues" to values)))
        val store = activity.getSharedPreferences("appsflyer-data", 0)
        // The event counts as logged once "prev_event_name" in the "appsflyer-data" store names
        // it. waitFor idles the main looper and keeps checking for up to five seconds.
        assertTrue(Dart.waitFor { store.getString("prev_event_name", null) == "af_purchase" })
    }

    @Test
    fun pushMQChatOpensTheChatForTheName() {
        assertEquals(true, dart.call("pushMQChat", mapOf("name" to "alice")))
        val chat = shadowOf(activity).nextStartedActivity
        // The chat is opened for the given name, which is used both as the customized id and,
        // inside a map, as the client info.
        assertEquals(MQIntentBuilder.CONVERSATION_ACTIVITY, chat.component!!.className)
        assertEquals("alice", chat.getStringExtra(MQIntentBuilder.EXTRA_CUSTOMIZED_ID))
        assertEquals(mapOf("name" to "alice"), chat.getSerializableExtra(MQIntentBuilder.EXTRA_CLIENT_INFO))
    }

    @Test
    fun startGoolePlayOpensThisAppInThePlayStore() {
        assertEquals(true, dart.call("startGoolePlay"))
        val market = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, market.action)
        // The market URI names this app's package, and the intent is pinned to the Play Store's
        // package so that no other store can handle it.
        assertEquals(Uri.parse("market://details?id=com.valdebex.acce"), market.data)
        assertEquals("com.android.vending", market.`package`)
    }

    @Test
    fun plainAnswersAndUnknownCalls() {
        assertEquals(true, dart.call("moveTaskToBack"))
        assertEquals(true, dart.call("initFaceVerify"))
        assertEquals(true, dart.call("isGfwIn"))
        // An unknown method reaches Dart as notImplemented, which Dart.call reports as
        // NOT_IMPLEMENTED.
        assertEquals(Dart.NOT_IMPLEMENTED, dart.call("noSuchCall"))
    }

    @Test
    fun connectionEventsReachDart() {
        // The events are posted to the main looper, so the idle below is needed before they reach
        // dart.events. State 7 arrives as "openConnectAuthFailed".
        activity.onStatusChanged(1)
        activity.onStateChanged(7)
        activity.log("engine says hi")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(
            listOf("openConnectState" to 1, "openConnectAuthFailed" to 7, "openConnectLog" to "engine says hi"),
            dart.events
        )
    }
}
