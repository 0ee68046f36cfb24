/*
 * Takes the connection settings from the start intent and hands them, together with the service
 * itself, to OpenConnectManager.startProxy. The class calls neither newBuilder nor
 * updateNotification itself; both are public for code that holds the service, such as the
 * reference passed to startProxy. Every start returns START_NOT_STICKY, so Android does not
 * recreate the service after killing it.
 */
package com.valdebex.acce.openconnect

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.Build
import vpn.OpenConnectManager

/**
 * The VPN service: hands the settings from GrantPermissionsActivity to OpenConnectManager, builds
 * the tun for it and shows the connection's notification.
 */
class OpenConnectService : VpnService() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Android can pass a null intent when it restarts a service; with no settings to read,
        // nothing is started.
        if (intent == null) return START_NOT_STICKY
        // Host and port get no default, so a missing extra becomes the text "null" in the address,
        // as in "null:443".
        val host = intent.getStringExtra("com.valdebex.acce.nodeHost")
        val port = intent.getStringExtra("com.valdebex.acce.nodePort")
        // A missing path, user name or password becomes "" and a missing proxyMode becomes 0. The
        // keys carry the package prefix because GrantPermissionsActivity copies MainActivity's
        // extras across unchanged.
        OpenConnectManager.startProxy(
            intent.getStringExtra("com.valdebex.acce.gameDomainPath") ?: "",
            intent.getStringExtra("com.valdebex.acce.gameIpPath") ?: "",
            intent.getStringExtra("com.valdebex.acce.videoDomainPath") ?: "",
            intent.getStringExtra("com.valdebex.acce.videoIpPath") ?: "",
            "$host:$port",
            intent.getStringExtra("com.valdebex.acce.username") ?: "",
            intent.getStringExtra("com.valdebex.acce.userpwd") ?: "",
            intent.getIntExtra("com.valdebex.acce.proxyMode", 0),
            this
        )
        return START_NOT_STICKY
    }

    /**
     * Builder is VpnService's inner class, so each call returns a new builder bound to this
     * service.
     */
    fun newBuilder(): Builder = Builder()

    fun updateNotification(title: String, text: String) {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // From Android 8 every notification needs a channel. Creating a channel whose id already
        // exists only updates it, so doing this on each update is harmless.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW)
            )
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        val notification = builder
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .build()
        // The id never changes, so each call replaces the one ongoing notification instead of
        // adding another.
        manager.notify(NOTIFICATION_ID, notification)
    }

    companion object {
        private const val CHANNEL_ID = "openconnect"
        private const val NOTIFICATION_ID = 1
    }
}
