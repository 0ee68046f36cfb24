package com.valdebex.acce

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import io.flutter.embedding.android.FlutterActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import vpn.OpenConnectManager
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

/**
 * The app's start under Robolectric: launches the manifest's launcher activity and plays a short
 * Dart session against it, printing each reply and event. Run it with README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val main = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch)
            .setup().get() as FlutterActivity
        val dart = Dart(main)
        fun call(method: String, arguments: Map<String, Any?> = emptyMap()) =
            println("Dart -> $method $arguments: ${dart.call(method, arguments)}")

        call("getDeviceName")
        call("getSysLanguage")
        call("getDeviceId")
        // A VPN server stand-in on this machine that sends 1536 bytes once connected.
        val server = ServerSocket(0, 10, InetAddress.getLoopbackAddress())
        val accepted = mutableListOf<Socket>()
        thread(isDaemon = true) { accepted += server.accept().apply { getOutputStream().write(ByteArray(1536)) } }
        call("openConnect", mapOf("nodeHost" to "127.0.0.1", "nodePort" to "${server.localPort}",
            "userName" to "alice", "userPwd" to "secret", "proxyMode" to 1))
        Dart.startVpn(main)
        Dart.waitFor { OpenConnectManager.proxyStatus == 2 }
        call("getOpenConnectState")
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        call("doPing", mapOf("model" to "127.0.0.1:${server.localPort}", "isProxy" to 1))
        call("setProxyMode", mapOf("mode" to 2))
        call("googlePay", mapOf("googleProductID" to "vip_month", "orderNo" to "order-1"))
        // The engine reports the bytes it received every second; the service shows them.
        Dart.waitFor { notifications.allNotifications.isNotEmpty() }
        println("Notification: " + notifications.allNotifications.last().extras.getString(Notification.EXTRA_TEXT))
        call("closeConnect")
        call("getOpenConnectState")
        dart.events.forEach { (event, value) -> println("Dart <- $event: $value") }
        accepted.forEach { it.close() }
        server.close()
    }
}
