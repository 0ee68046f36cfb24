/*
 * Reads the device brand and model reported by android.os.Build.
 */
package app.pay

import android.os.Build

object DeviceInfo {
    /*
         获得手机品牌
     */
    fun getBrand(): String {
        return Build.BRAND
    }

    /*
     获得手机型号
     */
    fun getModel(): String {
        return Build.MODEL
    }
}
