// Stand-in for the Meiqia chat SDK (not served by any registry). There is no chat service here,
// so init reports that no client could be registered.
package com.meiqia.meiqiasdk.util

import android.content.Context
import com.meiqia.core.callback.OnInitCallback

object MQConfig {
    @JvmField
    var isVoiceSwitchOpen = true

    @JvmStatic
    fun init(context: Context, appKey: String, callback: OnInitCallback) {
        callback.onFailure(-1, "no chat service for $appKey in this build")
    }
}
