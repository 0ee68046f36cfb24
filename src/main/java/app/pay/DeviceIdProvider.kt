package app.pay

import android.content.Context
import android.provider.Settings

object DeviceIdProvider {
    /**
     * The device's ANDROID_ID; it is hashed before it leaves the native side.
     */
    fun getDeviceId(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }
}
