package com.valdebex.acce

import android.app.Activity
import android.os.Looper
import com.valdebex.acce.openconnect.GrantPermissionsActivity
import com.valdebex.acce.openconnect.OpenConnectService
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/**
 * Plays the Dart side of the app through the Flutter stand-in: calls on "native_plugin" and the
 * events that come back on "flutter_plugin".
 */
class Dart(activity: FlutterActivity) {
    private val messenger = activity.flutterEngine!!.dartExecutor.dartMessenger
    private val nativePlugin = MethodChannel(messenger, "native_plugin")
    val events = mutableListOf<Pair<String, Any?>>()

    init {
        MethodChannel(messenger, "flutter_plugin").setMethodCallHandler { call, result ->
            events += call.method to call.arguments
            result.success(null)
        }
    }

    /** The reply to the call once the main looper is idle: its value, NOT_IMPLEMENTED or NO_REPLY. */
    fun call(method: String, arguments: Map<String, Any?> = emptyMap()): Any? {
        var reply: Any? = NO_REPLY
        nativePlugin.invokeMethod(method, arguments, object : MethodChannel.Result {
            override fun success(value: Any?) {
                reply = value
            }

            override fun notImplemented() {
                reply = NOT_IMPLEMENTED
            }
        })
        shadowOf(Looper.getMainLooper()).idle()
        return reply
    }

    companion object {
        /**
         * Android's part, which Robolectric only records: opens the consent activity that
         * MainActivity started, gives consent, then starts the VPN service that it asks for. Null
         * where either is missing.
         */
        fun startVpn(activity: Activity): OpenConnectService? {
            val consent = shadowOf(activity).nextStartedActivity ?: return null
            val grant = Robolectric.buildActivity(GrantPermissionsActivity::class.java, consent).setup().get()
            // The system's consent dialog, where the user says yes.
            shadowOf(grant).nextStartedActivityForResult?.let {
                shadowOf(grant).receiveResult(it.intent, Activity.RESULT_OK, null)
                // The system now holds the consent: prepare gives null and a tun can be built.
                ShadowVpnService.setPrepareResult(null)
            }
            val start = shadowOf(grant).nextStartedService ?: return null
            return Robolectric.buildService(OpenConnectService::class.java, start).create().startCommand(0, 1).get()
        }

        /** Runs the main looper until condition holds, for up to five seconds; false if it never does. */
        fun waitFor(condition: () -> Boolean): Boolean {
            val deadline = System.currentTimeMillis() + 5000
            while (System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                if (condition()) return true
                Thread.sleep(20)
            }
            return false
        }

        const val NOT_IMPLEMENTED = "notImplemented"
        const val NO_REPLY = "no reply"
    }
}
