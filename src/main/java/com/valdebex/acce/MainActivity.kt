/*
 * Connects a Flutter UI to native Android code through two method channels. Calls that arrive on
 * "native_plugin" are dispatched by handleMethodCall. Status, state and log updates from
 * OpenConnectManager go back to Dart on "flutter_plugin". Settings from an "openConnect" call are
 * stored in fields and then passed as extras to GrantPermissionsActivity. The activity registers
 * as a ProxyListener in onCreate and unregisters in onDestroy. The channels exist only after
 * configureFlutterEngine, so listener callbacks that arrive before then are dropped by the
 * null-safe calls.
 */
package com.valdebex.acce

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.valdebex.acce.appproxy.AppManagerActivity
import com.valdebex.acce.openconnect.GrantPermissionsActivity
import com.meiqia.core.MQManager
import com.meiqia.core.callback.OnInitCallback
import com.meiqia.meiqiasdk.util.MQConfig
import com.meiqia.meiqiasdk.util.MQIntentBuilder
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.HashMap
import java.util.Locale
import vpn.OpenConnectManager
import vpn.ProxyListener
import app.pay.DeviceIdHasher
import app.pay.DeviceIdProvider
import app.pay.DeviceInfo
import app.pay.PayManager

class MainActivity : FlutterActivity(), ProxyListener {
    /**
     * Channel on which Dart calls native code; its handler is set in configureFlutterEngine.
     */
    private var nativeChannel: MethodChannel? = null
    /**
     * Channel used to push connection events to Dart; it is null until configureFlutterEngine
     * runs, so every send goes through a safe call.
     */
    private var flutterChannel: MethodChannel? = null

    /**
     * These fields hold the settings from the last openConnect call, and each call overwrites all
     * of them, so an argument that is left out becomes null rather than keeping its earlier value.
     */
    private var nodeHost: String? = null
    private var nodePort: String? = null
    private var userName: String? = null
    private var userPassword: String? = null
    /**
     * Falls back to 0 when openConnect sends no proxyMode.
     */
    private var proxyMode: Int = 0
    private var gameDomainPath: String? = null
    private var gameIpPath: String? = null
    private var videoDomainPath: String? = null
    private var videoIpPath: String? = null

    /**
     * Passed to MQConfig.init; both outcomes are ignored, and initAndroidThirdSDK has already
     * answered true by the time either runs.
     */
    private class MeiqiaInitCallback : OnInitCallback {
        override fun onSuccess(clientId: String) {
            // Nothing to do
        }

        override fun onFailure(code: Int, message: String) {
            // Nothing to do
        }
    }

    //region Method channel handling
    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Each method name maps to one branch; unknown names get notImplemented, which Flutter
        // reports on the Dart side as a MissingPluginException.
        when (call.method) {
            "getDeviceName" -> {
                // Brand and model are joined with a hyphen, e.g. brand "Google" and model "Pixel
                // 7" give "Google-Pixel 7".
                result.success(DeviceInfo.getBrand() + "-" + DeviceInfo.getModel())
            }
            "getSysVersion" -> {
                val version = Build.VERSION.RELEASE
                result.success(version)
            }
            "getSysLanguage" -> {
                // Only the language code is returned, e.g. "en" for an en_US locale, with no
                // region.
                val language = Locale.getDefault().language
                result.success(language)
            }
            "initAndroidThirdSDK" -> {
                // Both SDKs are initialised on the calling thread before true is sent back.
                initThirdPartySdks()
                result.success(true)
            }
            "doPing" -> {
                // The "model" argument is used as the host; a missing host becomes "" and a
                // missing isProxy becomes 0, so the ping runs rather than failing.
                val host = call.argument("model") as String? ?: ""
                val mode = call.argument("isProxy") as Int? ?: 0
                val ping = OpenConnectManager.ping(host, mode)
                result.success(ping)
            }
            "startFaceVerify" -> {
            }
            "getDeviceId" -> {
                // The raw device id is hashed before it leaves native code, so Dart only receives
                // DeviceIdHasher's output.
                val deviceId = DeviceIdProvider.getDeviceId(context)
                val hashedDeviceId = DeviceIdHasher.hash(deviceId)
                result.success(hashedDeviceId)
            }
            "moveTaskToBack" -> {
                // Passing true moves the whole task to the back even when this activity is not the
                // task's root.
                moveTaskToBack(true)
                result.success(true)
            }
            "startGoolePlay" -> {
                // The market URI carries this app's package id, and setPackage limits resolution
                // to the Play Store app.
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("market://details?id=${packageName}")
                intent.setPackage("com.android.vending")
                startActivity(intent)
                result.success(true)
            }
            "initFaceVerify" -> {
                result.success(true)
            }
            "openConnect" -> {
                nodeHost = call.argument("nodeHost") as String?
                nodePort = call.argument("nodePort") as String?
                userName = call.argument("userName") as String?
                userPassword = call.argument("userPwd") as String?
                proxyMode = call.argument("proxyMode") as Int? ?: 0
                // The four path arguments are forwarded unchanged and are not checked before
                // launch.
                gameDomainPath = call.argument("gameDomainPath") as String?
                gameIpPath = call.argument("gameIpPath") as String?
                videoDomainPath = call.argument("videoDomainPath") as String?
                videoIpPath = call.argument("videoIpPath") as String?

                startGrantPermissions()
                // Replies true once the launch has been attempted, even when startGrantPermissions
                // skipped it because a credential was empty.
                result.success(true)
            }
            "setProxyMode" -> {
                // Changes the mode on the manager directly; the stored proxyMode field only feeds
                // the next openConnect launch.
                val mode = call.argument("mode") as Int? ?: 0
                OpenConnectManager.setProxyMode(mode)
                result.success(true)
            }
            "closeConnect" -> {
                // Replies true once scheduleStop returns; the reply carries no connection state.
                OpenConnectManager.scheduleStop(true)
                result.success(true)
            }
            "startAppProxyManager" -> {
                val intent = Intent(applicationContext, AppManagerActivity::class.java)
                startActivity(intent)
                result.success(true)
            }
            "getOpenConnectState" -> {
                // This is the polled counterpart to the openConnectState values pushed in
                // onStatusChanged.
                result.success(OpenConnectManager.proxyStatus)
            }
            "isGfwIn" -> {
                result.success(true)
            }
            "googlePay" -> {
                val googleProductID = call.argument("googleProductID") as String?
                val googleOrderId = call.argument("orderNo") as String?
                val pm = PayManager.getInstance(this)
                // The result is handed to startPurchase instead of being answered here, so whether
                // and when Dart gets a reply depends on that call.
                pm.startPurchase(googleProductID!!, googleOrderId!!, result)
            }
            "afLogEvent" -> {
                // eventValues is passed on as the map Dart sent, or as null when it is absent.
                val eventName = call.argument("eventName") as String?
                val eventValues = call.argument("eventValues") as MutableMap<String, Any>?
                AppsFlyerLib.getInstance().logEvent(applicationContext, eventName, eventValues)
                result.success(true)
            }
            "pushMQChat" -> {
                val name = call.argument("name") as String? ?: ""

                // The same name fills the customized id, the client info and the info update, so
                // the chat identity and the displayed name match.
                val clientInfo: MutableMap<String, String> = HashMap()
                clientInfo["name"] = name

                val info: MutableMap<String, String> = HashMap()
                info["name"] = name

                val intent = MQIntentBuilder(this)
                    .setCustomizedId(name)
                    .setClientInfo(clientInfo)
                    .updateClientInfo(info)
                    .build()
                startActivity(intent)
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Runs only when Dart calls initAndroidThirdSDK, not from onCreate, so neither SDK is set up
     * until the Flutter side asks for it.
     */
    private fun initThirdPartySdks() {
        initMeiqia()
        initAppsFlyer()
    }

    private fun initMeiqia() {
        // Debug mode and the voice switch are set before MQConfig.init is called.
        MQManager.setDebugMode(false)
        MQConfig.isVoiceSwitchOpen = false
        MQConfig.init(this, "YOUR_MEIQIA_APP_KEY", MeiqiaInitCallback())
    }

    private fun initAppsFlyer() {
        val devKey = "YOUR_APPSFLYER_DEV_KEY"
        // No conversion listener is registered, so AppsFlyer conversion data is not delivered to
        // this app.
        val conversionListener: AppsFlyerConversionListener? = null
        AppsFlyerLib.getInstance().init(devKey, conversionListener, applicationContext)
        AppsFlyerLib.getInstance().setDebugLog(false)
        // start is called after init and setDebugLog, using the application context rather than
        // the activity.
        AppsFlyerLib.getInstance().start(applicationContext)
    }
    //endregion

    //region ProxyListener
    override fun onStatusChanged(status: Int) {
        // Forwards the raw status code to Dart as openConnectState.
        flutterChannel?.invokeMethod("openConnectState", status)
    }

    override fun onStateChanged(state: Int) {
        // Every state change is reported to Dart as openConnectAuthFailed with the state code
        // attached.
        flutterChannel?.invokeMethod("openConnectAuthFailed", state)
    }

    override fun log(msg: String) {
        // Log messages are moved to the UI thread before the channel is used, because
        // MethodChannel calls must be made on the platform thread.
        runOnUiThread {
            sendOpenConnectLog(msg)
        }
    }
    //endregion

    //region Life Cycle Method
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 去掉StatusBar背景颜色
        window.statusBarColor = Color.TRANSPARENT

        // Paired with removeListener in onDestroy.
        OpenConnectManager.addListener(this)
    }

    override fun onDestroy() {
        // The listener is removed before super.onDestroy, which detaches the Flutter engine that
        // the channels use.
        OpenConnectManager.removeListener(this)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
    }
    //endregion

    //region Implement Method
    private fun sendOpenConnectLog(msg: String) {
        flutterChannel?.invokeMethod("openConnectLog", msg)
    }

    private fun startGrantPermissions() {
        // TextUtils.isEmpty treats null and "" alike, so a missing port or an empty password skips
        // the launch without notice; proxyMode and the paths are not checked.
        if (!TextUtils.isEmpty(nodeHost) && !TextUtils.isEmpty(nodePort) && !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(userPassword)) {
            val intent = Intent(applicationContext, GrantPermissionsActivity::class.java)
            // The extra keys are prefixed with the package name, and GrantPermissionsActivity has
            // to read these exact strings.
            intent.putExtra("com.valdebex.acce.nodeHost", nodeHost)
            intent.putExtra("com.valdebex.acce.nodePort", nodePort)
            intent.putExtra("com.valdebex.acce.username", userName)
            intent.putExtra("com.valdebex.acce.userpwd", userPassword)
            intent.putExtra("com.valdebex.acce.proxyMode", proxyMode)
            intent.putExtra("com.valdebex.acce.gameDomainPath", gameDomainPath)
            intent.putExtra("com.valdebex.acce.gameIpPath", gameIpPath)
            intent.putExtra("com.valdebex.acce.videoDomainPath", videoDomainPath)
            intent.putExtra("com.valdebex.acce.videoIpPath", videoIpPath)
            startActivity(intent)
        }
    }
    //endregion

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // super runs first so that the generated plugins are registered before these channels are
        // created.
        super.configureFlutterEngine(flutterEngine)
        val binaryMessenger = flutterEngine.dartExecutor.binaryMessenger
        // Both channels share the engine's messenger, and their names must match the channel names
        // on the Dart side exactly.
        flutterChannel = MethodChannel(binaryMessenger, "flutter_plugin")
        nativeChannel = MethodChannel(binaryMessenger, "native_plugin").apply {
            // A bound method reference routes every call on native_plugin to handleMethodCall.
            setMethodCallHandler(this@MainActivity::handleMethodCall)
        }
    }
}
