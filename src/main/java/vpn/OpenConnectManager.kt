/*
 * Runs one tunnel session for a foreground service. startProxy fills a Key and passes it to
 * Engine.buildProxy, with this object as the callback. The engine then reports through process,
 * bindwidthPeriod and log. Progress codes are reposted to the main looper, where handleProcess
 * builds the tun on code 2, retries or stops on other codes, and pushes status to listeners. A
 * network callback registered at start turns transport switches into reconnects and network loss
 * into stops. Most shared state (status, code, codeCounts, tunInterface) is changed only inside
 * main-looper posts.
 */
package vpn

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log
import app.pay.DeviceIdHasher
import app.pay.DeviceIdProvider
import app.pay.DeviceInfo
import app.pay.PrefsHelper
import com.valdebex.acce.AccApplication
import com.valdebex.acce.R
import com.valdebex.acce.openconnect.OpenConnectService
import engine.Engine
import export.Key
import export.ProxyCallback
import export.ProxyConfig
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.math.ln
import kotlin.math.pow

object OpenConnectManager : ProxyCallback {
    /**
     * 0 after a stop or failed start, 1 from startProxy until the engine succeeds, and 2 once the
     * tun is established and Engine.start returned true.
     */
    private var status = 0
    private var tunInterface: ParcelFileDescriptor? = null
    private var service: OpenConnectService? = null
    private var mainHandler: Handler = Handler(Looper.getMainLooper())
    private var userPassword: String? = null
    private var blocked = false
    private var serverAddress: String? = null
    private var proxyMode: Int = 0
    private var userName: String? = null
    /**
     * Set when the engine itself reports code 3, so the next transport-switch reconnect is skipped
     * once. It is cleared there or on success.
     */
    private var reconnecting: Boolean = false

    /**
     * Last engine progress code, or 3 when a transport switch has queued a reconnect. stopEngine
     * keeps the session alive when this is 3, 4 or 5, unless the stop is forced.
     */
    private var code: Long = 0
    /**
     * Counts repeats of each progress code since the last success or full stop. The counts set the
     * retry delay, and the third arrival of a code stops the session.
     */
    private var codeCounts: MutableMap<Long, Int> = mutableMapOf()

    // 获取 SharedPreferences
    private var preferences: SharedPreferences? = null
    private var connectivityManager: ConnectivityManager? = null
    // 1 = Wi-Fi, 2 = 蜂窝网络
    private var transportType: Int? = null
    val proxyStatus: Int
        get() = status

    /**
     * A single worker keeps log lines in order and returns the engine's log call at once.
     */
    private val logExecutor = Executors.newSingleThreadExecutor()

    private val networkCallback = NetworkChangeCallback()
    // A callback may be registered only once and unregistered only while registered.
    private var callbackRegistered = false

    // 监听器列表; the log thread walks it while the main thread may add or remove listeners.
    private val listeners = CopyOnWriteArrayList<ProxyListener>()

    fun addListener(listener: ProxyListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: ProxyListener) {
        listeners.remove(listener)
    }

    private fun setCode(code: Long) {
        this.code = code
    }

    private fun setReconnecting(reconnecting: Boolean) {
        this.reconnecting = reconnecting
    }

    /**
     * Always stops the engine, records the stop time and closes the tun. A full stop (forced, or
     * code not 3/4/5) also releases the network callback, clears the retry counts and reports
     * status 0. Otherwise status stays 2 and the callback stays registered, so a later code 2
     * finds tunInterface null and rebuilds it.
     */
    private fun stopEngine(forceStop: Boolean) {
        Engine.stop()
        // 记录时间到 SharedPreferences
        saveStopTimestamp()
        if (forceStop || (code != 3L && code != 4L && code != 5L)) {
            if (callbackRegistered) connectivityManager?.unregisterNetworkCallback(networkCallback)
            callbackRegistered = false
            codeCounts.clear()
            status = 0
            for (listener in listeners) {
                listener.onStatusChanged(status)
            }
        }
        tunInterface?.close()
        tunInterface = null
        // Only a forced stop ends the service and drops the reference; startProxy must supply a
        // service again afterwards.
        if (forceStop) {
            service?.stopSelf()
            service = null
        }
    }

    /**
     * Callable from any thread; posting orders the stop after handleProcess work already queued on
     * the main looper.
     */
    fun scheduleStop(forceStop: Boolean = false) {
        mainHandler.post {
            stopEngine(forceStop)
        }
    }

    private fun showBandwidth(service: OpenConnectService, rx: Long, tx: Long) {
        service.updateNotification(
            "永远都能连上的VPN",
            service.resources.getString(
                R.string.statusline_bytecount,
                formatBytes(rx, false), formatBytes(tx, false)
            )
        )
    }

    /**
     * Example: 1536 bytes with si false uses unit 1024. exp = (ln 1536 / ln 1024).toInt() = 1, so
     * the prefix is "K" and 1536/1024 gives "1.5 KB". With si true the value is first multiplied
     * by 8 and shown in bits with base 1000. Values below the unit print unscaled.
     */
    private fun formatBytes(bytes: Long, si: Boolean): String {
        var bytes = bytes
        if (si) bytes = bytes * 8
        val unit = if (si) 1000 else 1024
        if (bytes < unit) return bytes.toString() + if (si) " bit" else " B"
        val exp = (ln(bytes.toDouble()) / ln(unit.toDouble())).toInt()
        val pre = (if (si) "kMGTPE" else "KMGTPE")[exp - 1].toString()
        return if (si) String.format(Locale.getDefault(), "%.1f %sbit", bytes / unit.toDouble().pow(exp.toDouble()), pre) else String.format(Locale.getDefault(), "%.1f %sB", bytes / unit.toDouble().pow(exp.toDouble()), pre)
    }

    private fun getPreferences(): SharedPreferences {
        return AccApplication.getInstance().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    }

    private fun dispatchLog(logString: String) {
        for (listener in listeners) {
            listener.log(logString)
        }
    }

    /**
     * Synchronous pass-through; the result string is whatever the engine returns.
     */
    fun ping(host: String, isProxy: Int): String {
        return Engine.doPing(host, isProxy)
    }

    /**
     * Reports status 1 before anything else and keeps the service, because handleProcess later
     * builds the tun from it. The outcome arrives asynchronously through process.
     */
    fun startProxy(
        gameDomainPath: String,
        gameIpPath: String,
        videoDomainPath: String,
        videoIpPath: String,
        serverAddr: String,
        userName: String,
        userPwd: String,
        proxyMode: Int,
        service: OpenConnectService
    ) {
        blocked = false
        status = 1
        for (listener in listeners) {
            listener.onStatusChanged(status)
        }
        this.service = service
        this.serverAddress = serverAddr
        this.userName = userName
        this.userPassword = userPwd
        this.proxyMode = proxyMode
        connectivityManager =
            AccApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // API 24+ tracks only the default network; older versions receive callbacks for any
        // network matching an empty request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityManager?.registerDefaultNetworkCallback(networkCallback)
        } else {
            val request = NetworkRequest.Builder().build()
            connectivityManager?.registerNetworkCallback(request, networkCallback)
        }
        callbackRegistered = true
        val key = Key()
        key.deviceName = DeviceInfo.getBrand() + "-" + DeviceInfo.getModel()
        // 获取哈希后的 ID
        val rawId = DeviceIdProvider.getDeviceId(AccApplication.getInstance())
        // The key carries the hashed device id rather than the raw one.
        val hashedId = DeviceIdHasher.hash(rawId)
        key.uniqueId = hashedId
        key.setProxy("openc://$userName:$userPwd@$serverAddr")
        key.logLevel = "info"
        key.setProxyMode(proxyMode)
        key.period = 1
        key.setVideoDomain(videoDomainPath)
        key.setVideoIP(videoIpPath)
        key.setGameDomain(gameDomainPath)
        key.setGameIP(gameIpPath)
        key.setGfwIn(true)

        Engine.buildProxy(key, this)
    }

    /**
     * Stores the mode and forwards it to the running engine.
     */
    fun setProxyMode(proxyMode: Int) {
        this.proxyMode = proxyMode
        Engine.setProxyMode(proxyMode)
    }

    /**
     * Callbacks run on a ConnectivityManager thread, so reconnect work is posted to mainHandler.
     * Only validated networks are considered.
     */
    private class NetworkChangeCallback : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            Log.i("w-w", "网络已链接")
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            super.onCapabilitiesChanged(network, networkCapabilities)
            if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    // Example: running on Wi-Fi (transportType 1) when a validated cellular
                    // network appears. 1 != 2 and status is 2, so cellReconnect is posted, then
                    // transportType becomes 2.
                    if (transportType == null || transportType != 1) {
                        if (status == 2) {
                            mainHandler.post {
                                wifiReconnect()
                            }
                        }
                    }
                    transportType = 1
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    if (transportType == null || transportType != 2) {
                        if (status == 2) {
                            mainHandler.post {
                               cellReconnect()
                            }
                        }
                    }
                    transportType = 2
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    Log.e("w-w", "---数据流量已经连接 TRANSPORT_VPN")
                } else {
                    Log.i("OpenConnectCallback", "其他网络 ")
                }
            }
        }

        /**
         * If the engine already announced a reconnect, this consumes the flag and does nothing.
         * Otherwise it sets code 3, so the engine's answering code 3 is recognised in
         * handleProcess, and requests a reconnect after 500 ms.
         */
        private fun wifiReconnect() {
            if (reconnecting) {
                setReconnecting(false)
                return
            }
            setCode(3L) //准备重连
            mainHandler.postDelayed({ reconnectWifiEngine() }, 500)
        }

        private fun reconnectWifiEngine() {
            Engine.proxyReconn()
        }

        private fun cellReconnect() {
            if (reconnecting) {
                setReconnecting(false)
                return
            }
            setCode(3L) //准备重连
            mainHandler.postDelayed({ reconnectCellEngine() }, 500)
        }

        private fun reconnectCellEngine() {
            Engine.proxyReconn()
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            // Stops only a running session. If a switch reconnect is pending (code 3), the stop
            // keeps status and the callback.
            if (status == 2) {
                scheduleStop(false)
            }
            Log.i("w-w", "网络已断开")
        }
    }

    /**
     * Runs on the main looper and decides, in order: ignore, swallow the echo of a switch
     * reconnect, build the tun, stop, or count and retry.
     */
    private fun handleProcess(processCode: Long, proxyConfig: ProxyConfig?) {
        // Code 1 changes nothing, not even the stored code or the counts.
        if (processCode == 1L) {
            return
        } else if (processCode == 3L && code == 3L) {
            Log.e("w-w", "code processCode: ====3---")
            setCode(0)
            return
        } else {
            setCode(processCode)
            if (processCode == 3L) {
                setReconnecting(true)
            }
        }

        // The tun is built only when none is open. A code 2 after a reconnect that kept the tun
        // just clears the counts.
        if (processCode == 2L && proxyConfig != null) {
            // 设备连接成功
            if (service != null) {
                codeCounts.clear()
                setReconnecting(false)
                if (tunInterface == null) {
                    // Routes all IPv4 traffic into the tun, using the address, prefix length and
                    // MTU from the engine's config.
                    val builder = service!!.newBuilder()
                        .addAddress(proxyConfig.ip, proxyConfig.iMask.toInt())
                        .addRoute("0.0.0.0", 0)
                         .setMtu(proxyConfig.mtu.toInt())
                        .addDnsServer("114.114.114.114")
                    val proxyAppsSwitch = getPreferences().getBoolean(
                        "flutter.StoreKeys.proxyAppsSwitch",
                        false
                    )
                    // Switch off: every app except this one is tunnelled. Switch on: the saved set
                    // is either excluded along with this app (bypass), or is the only set
                    // included. Keeping this app outside stops its own traffic from looping back
                    // into the tun.
                    if (proxyAppsSwitch) {
                        val sharedPreferencesApps = AccApplication.getInstance().getSharedPreferences(
                            "fileProxyApps", Context.MODE_PRIVATE
                        )
                        val proxyApps = sharedPreferencesApps.getStringSet(
                            "proxyApps", mutableSetOf<String>()
                        )
                        val isBypassMode =
                            PrefsHelper.getInstance().getBoolean("appsBypass", false)
                        if (isBypassMode) {
                            // 绕过模式：对需要绕过的应用调用addDisallowedApplication
                            proxyApps?.forEach { packageName ->
                                builder.addDisallowedApplication(packageName)
                            }
                            builder.addDisallowedApplication(AccApplication.getInstance().packageName)
                        } else {
                            // 正常模式：对选定的应用调用addAllowedApplication
                            proxyApps?.forEach { packageName ->
                                builder.addAllowedApplication(packageName)
                            }
                        }
                    } else {
                        builder.addDisallowedApplication(AccApplication.getInstance().packageName)
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        builder.setMetered(false) // 将网络设置为非计费网络
                    }
                    // establish() gives null without VPN consent (revoked, or another VPN took over),
                    // which fails like a failed start. On failure the network callback is released
                    // for the next start, and the tun just established is closed again so a later
                    // success can rebuild it.
                    tunInterface = builder.establish()
                    // The engine gets the tun's file descriptor number as a string. success is
                    // false when establish returned null or Engine.start returned false.
                    val success = tunInterface?.let { Engine.start(it.fd.toString(), proxyConfig) } == true
                    if (success) {
                        status = 2
                        for (listener in listeners) {
                            listener.onStatusChanged(status)
                        }
                    } else {
                        status = 0
                        for (listener in listeners) {
                            listener.onStatusChanged(status)
                        }
                        if (callbackRegistered) connectivityManager?.unregisterNetworkCallback(networkCallback)
                        callbackRegistered = false
                        tunInterface?.close()
                        tunInterface = null
                    }
                }
            }
        } else if (processCode == 5L) {
            // Codes 5, 7 and 8 zero code first, so the posted stopEngine does a full reset.
            // Listeners then receive the raw code through onStateChanged.
            setCode(0)
            scheduleStop(false)
            for (listener in listeners) {
                listener.onStateChanged(processCode.toInt())
            }
        } else if (processCode == 7L || processCode == 8L) {
            setCode(0)
            scheduleStop(false)
            for (listener in listeners) {
                listener.onStateChanged(processCode.toInt())
            }
        } else if (processCode == 0L) { // 未连接
            // The stored code is already 0 here, so this is also a full reset.
            scheduleStop(false)
        } else if (codeCounts[processCode] != null && codeCounts[processCode]!! > 1) {
            setCode(0)
            scheduleStop(false)
            blocked = true
        } else {
            // Example: code 4 first gives count 1 and a retry after 500 ms. A second gives count 2
            // and a retry after 1000 ms. A third takes the branch above. Other codes are only
            // counted.
            codeCounts[processCode] = if (codeCounts[processCode] == null) 1 else codeCounts[processCode]!! + 1
            if (processCode == 3L || processCode == 4L) {
                Log.e("w-w", "code-  " + processCode + "  -" + codeCounts[processCode])
                mainHandler.postDelayed({
                    reconnectEngine()
                }, codeCounts[processCode]!! * 500L)
            }
        }
    }

    private fun reconnectEngine() {
        Engine.proxyReconn()
    }

    /**
     * Engine callbacks may come on any thread. Posting serialises them with stops and
     * network-driven work; message is not used.
     */
    override fun process(processCode: Long, message: String?, proxyConfig: ProxyConfig?) {
        mainHandler.post {
            handleProcess(processCode, proxyConfig)
        }
    }

    override fun bindwidthPeriod(bindwidthIn: Long, bindwidthOut: Long) {
        // Reads service once, so a forced stop that clears the field cannot affect the posted
        // update.
        val current = service
        if (current != null) {
            mainHandler.post {
                showBandwidth(current, bindwidthIn, bindwidthOut)
            }
        }
    }

    override fun log(logString: String?) {
        // Null lines are dropped; the rest reach listeners on the log worker, not the main thread.
        if (logString == null) return

        logExecutor.submit {
            dispatchLog(logString)
        }
    }

    // 在类内部定义一个私有方法来记录停止时间
    private fun saveStopTimestamp() {
        // 确保 preferences 不为 null
        if (preferences == null) {
            preferences =
                AccApplication.getInstance().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        }
        // commit() writes before returning, so the time is stored even if the process ends right
        // after the stop.
        preferences?.edit()?.putLong("flutter.stopTimestamp", System.currentTimeMillis())?.commit()
    }
}
