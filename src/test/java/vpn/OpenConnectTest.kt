/*
 * Drives the VPN flow under Robolectric, with a loopback ServerSocket standing in for the VPN
 * server. Each test starts MainActivity and issues Dart's calls through Dart. Dart.startVpn walks
 * through consent and the service start. The test then checks the openConnectState events (1
 * connecting, 2 connected, 0 stopped), the tun that ShadowVpnServiceBuilder recorded,
 * notifications, and the connections the engine opens. setUp clears the static state that the
 * shadows and OpenConnectManager carry between tests. tearDown stops the manager and drains the
 * main looper before it closes the server.
 */
package vpn

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import com.valdebex.acce.Dart
import com.valdebex.acce.MainActivity
import com.valdebex.acce.openconnect.GrantPermissionsActivity
import com.valdebex.acce.openconnect.OpenConnectService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService
import shadows.ShadowEngine
import shadows.ShadowVpnServiceBuilder
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OpenConnectTest {
    private lateinit var activity: MainActivity
    private lateinit var dart: Dart
    /**
     * Port 0 picks a free port. JUnit builds a new instance for each test, so each test gets its
     * own server.
     */
    private val server = ServerSocket(0, 10, InetAddress.getLoopbackAddress())
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun setUp() {
        ShadowEngine.reset()
        ShadowVpnServiceBuilder.reset()
        // The manager keeps the preferences of the first Application it saw; each test has its own.
        OpenConnectManager::class.java.getDeclaredField("preferences").apply { isAccessible = true }
            .set(OpenConnectManager, null)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dart = Dart(activity)
        // accept waits at most 2 s, so accepted() gives null instead of hanging when the engine
        // never connects.
        server.soTimeout = 2000
    }

    @After
    fun tearDown() {
        // Idling afterwards runs whatever the stop posted to the main looper before the server
        // goes away.
        OpenConnectManager.scheduleStop(true)
        looper.idle()
        server.close()
    }

    /**
     * Returns null when startVpn finds no consent activity or no service, as with an empty
     * password.
     */
    private fun openConnect(port: Int = server.localPort, password: String = "secret"): OpenConnectService? {
        val settings = mapOf(
            "nodeHost" to "127.0.0.1", "nodePort" to port.toString(),
            "userName" to "alice", "userPwd" to password, "proxyMode" to 1
        )
        // The call answers true even when nothing is started, for example password "" in
        // openConnectWithoutPasswordStartsNothing.
        assertEquals(true, dart.call("openConnect", settings))
        return Dart.startVpn(activity)
    }

    private fun connected(): OpenConnectService {
        val service = openConnect()!!
        // waitFor idles the main looper for up to 5 s until the manager reports 2.
        assertTrue(Dart.waitFor { OpenConnectManager.proxyStatus == 2 })
        return service
    }

    /**
     * Keeps only the state values, in the order Dart received them.
     */
    private fun states() = dart.events.filter { it.first == "openConnectState" }.map { it.second }

    /** The next connection the engine opens to the server, or null if none comes. */
    private fun accepted(): Socket? = try {
        server.accept()
    } catch (e: SocketTimeoutException) {
        null
    }

    @Test
    fun openConnectBringsUpTheTunnelAndCloseConnectTakesItDown() {
        val service = connected()
        assertEquals(listOf(1, 2), states())
        val tun = ShadowVpnServiceBuilder.established!!
        assertEquals(listOf("10.8.0.2/24"), tun.addresses)
        assertEquals(listOf("0.0.0.0/0"), tun.routes)
        assertEquals(1400, tun.mtu)
        // The app's own package is kept off the tun, so its traffic to the server bypasses the
        // VPN.
        assertEquals(listOf("com.valdebex.acce"), tun.disallowedApps)
        assertEquals(2, dart.call("getOpenConnectState"))
        assertTrue(Dart.waitFor { dart.events.any { it == ("openConnectLog" to "connected to 127.0.0.1:${server.localPort}") } })

        assertEquals(true, dart.call("setProxyMode", mapOf("mode" to 2)))
        assertTrue(Dart.waitFor { dart.events.any { it == ("openConnectLog" to "proxy mode 2") } })

        assertEquals(true, dart.call("closeConnect"))
        // Dart.call idles the looper, so the 0 has already arrived when closeConnect returns.
        assertEquals(listOf(1, 2, 0), states())
        assertEquals(0, dart.call("getOpenConnectState"))
        assertTrue(shadowOf(service).isStoppedBySelf)
        val prefs = activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // The "flutter." prefix and file name are those the shared_preferences plugin reads, so
        // Dart can see when the connection stopped.
        assertTrue(prefs.getLong("flutter.stopTimestamp", 0) > 0)
    }

    @Test
    fun bandwidthReportsUpdateTheNotification() {
        connected()
        // 1536 bytes is 1536 / 1024 = 1.5 KB, the text the notification is expected to show.
        accepted()!!.getOutputStream().write(ByteArray(1536))
        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))
        assertTrue(Dart.waitFor {
            notifications.allNotifications.any {
                it.extras.getString(Notification.EXTRA_TEXT)!!.contains("1.5 KB")
            }
        })
    }

    @Test
    fun doPingTimesAnOpenPortAndAnswersMinusOneForAClosedOne() {
        // The reply is the connect time in milliseconds as a String, so it is parsed before it is
        // compared.
        val open = dart.call("doPing", mapOf("model" to "127.0.0.1:${server.localPort}", "isProxy" to 0))
        assertTrue((open as String).toLong() >= 0)
        // The port is bound and then released, so a connect to it is refused.
        val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        assertEquals("-1", dart.call("doPing", mapOf("model" to "127.0.0.1:$closed", "isProxy" to 0)))
    }

    @Test
    fun anUnreachableServerEndsInStateZeroWithNoTun() {
        val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        openConnect(closed)
        // Lets the failed connect post its state; only 1 then 0 arrive and no tun is ever built.
        looper.idle()
        assertEquals(listOf(1, 0), states())
        assertNull(ShadowVpnServiceBuilder.established)
    }

    @Test
    fun aTunRefusedForWantOfConsentEndsInStateZeroAndTheNextStartWorks() {
        connected()
        // Another VPN takes over: consent is gone, and the network drops while the engine retries.
        ShadowVpnService.setPrepareResult(Intent())
        // Code 4 is retried rather than stopped (see retriesWaitLongerEachTimeAndTheThirdStops),
        // so only the lost network below ends the connection.
        OpenConnectManager.process(4, "lost", null)
        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        connectivity.networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        // 500 ms covers the first retry delay.
        looper.idleFor(Duration.ofMillis(500))
        assertEquals(listOf(1, 2, 0), states())
        // After the stop, the manager's network callback is expected to be unregistered.
        assertTrue(connectivity.networkCallbacks.isEmpty())
        // startVpn sets prepare back to null, so this second start must reach 2 again.
        connected()
    }

    @Test
    fun refusedConsentStartsNothing() {
        dart.call("openConnect", mapOf("nodeHost" to "127.0.0.1", "nodePort" to "1", "userName" to "a", "userPwd" to "b"))
        val consent = shadowOf(activity).nextStartedActivity
        val grant = Robolectric.buildActivity(GrantPermissionsActivity::class.java, consent).setup().get()
        // Cancelling the consent dialog must leave no service started and the activity finishing.
        shadowOf(grant).receiveResult(shadowOf(grant).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(grant).nextStartedService)
        assertTrue(grant.isFinishing)
    }

    @Test
    fun openConnectWithoutPasswordStartsNothing() {
        assertNull(openConnect(password = ""))
        assertEquals(emptyList<Any?>(), states())
    }

    @Test
    fun authFailuresStopAndTellDart() {
        // Codes 5, 7 and 8 each stop the connection and report the code to Dart; the Long arrives
        // as an Int.
        for (code in listOf(5L, 7L, 8L)) {
            OpenConnectManager.process(code, "auth", null)
            looper.idle()
        }
        val failures = dart.events.filter { it.first == "openConnectAuthFailed" }.map { it.second }
        assertEquals(listOf(5, 7, 8), failures)
        // Each stop sends 0, even with no connection running.
        assertEquals(listOf(0, 0, 0), states())
    }

    @Test
    fun retriesWaitLongerEachTimeAndTheThirdStops() {
        OpenConnectManager.process(4, "lost", null)
        looper.idle()
        // The delay of the retry is the next task's time minus now: 500 ms after the first loss.
        assertEquals(Duration.ofMillis(500), looper.nextScheduledTaskTime.minus(Duration.ofMillis(SystemClock.uptimeMillis())))
        looper.idleFor(Duration.ofMillis(500))
        OpenConnectManager.process(4, "lost", null)
        looper.idle()
        // The second delay doubles to 1000 ms, and no state is sent while retrying.
        assertEquals(Duration.ofMillis(1000), looper.nextScheduledTaskTime.minus(Duration.ofMillis(SystemClock.uptimeMillis())))
        assertEquals(emptyList<Any?>(), states())
        OpenConnectManager.process(4, "lost", null)
        looper.idle()
        // The third loss in a row gives up and sends 0 instead of scheduling a retry.
        assertEquals(listOf(0), states())
    }

    @Test
    fun aSwitchBetweenWifiAndCellularReconnects() {
        connected()
        // The engine's first connection, taken so the reconnects below can be counted.
        assertTrue(accepted() != null)
        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        val network = ShadowNetwork.newInstance(1)
        fun deliver(transport: Int) {
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addTransportType(transport)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            connectivity.networkCallbacks.forEach { it.onCapabilitiesChanged(network, caps) }
            looper.idleFor(Duration.ofSeconds(1))
        }
        // A validated Wi-Fi network. The 1 s idle gives any reconnect time to happen.
        deliver(NetworkCapabilities.TRANSPORT_WIFI)
        server.soTimeout = 300
        // Drains every connection that has come so far, using the shorter 300 ms timeout.
        while (accepted() != null) Unit
        deliver(NetworkCapabilities.TRANSPORT_CELLULAR)
        // Moving from Wi-Fi to cellular is expected to open a new connection.
        assertTrue(accepted() != null)
        deliver(NetworkCapabilities.TRANSPORT_CELLULAR)
        // The same transport again brings no reconnect, and the state stays 2.
        assertNull(accepted())
        assertEquals(2, OpenConnectManager.proxyStatus)
    }

    @Test
    fun aLostNetworkStopsTheConnection() {
        connected()
        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        // A lost network stops the connection outright, with no retry, so 0 follows at once.
        connectivity.networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        looper.idle()
        assertEquals(listOf(1, 2, 0), states())
    }
}
