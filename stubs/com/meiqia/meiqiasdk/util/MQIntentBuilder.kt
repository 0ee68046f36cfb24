// Stand-in for the Meiqia chat SDK (not served by any registry): builds the Intent that opens the
// SDK's chat screen, carrying the customer's id and client info so the chat shows who asked.
package com.meiqia.meiqiasdk.util

import android.content.Context
import android.content.Intent

class MQIntentBuilder(private val context: Context) {
    private var customizedId: String? = null
    private val clientInfo = HashMap<String, String>()

    fun setCustomizedId(id: String): MQIntentBuilder = apply { customizedId = id }

    fun setClientInfo(info: Map<String, String>): MQIntentBuilder = apply {
        clientInfo.clear()
        clientInfo.putAll(info)
    }

    /** Values given here replace those set earlier under the same keys. */
    fun updateClientInfo(info: Map<String, String>): MQIntentBuilder = apply { clientInfo.putAll(info) }

    fun build(): Intent = Intent()
        .setClassName(context, CONVERSATION_ACTIVITY)
        .putExtra(EXTRA_CUSTOMIZED_ID, customizedId)
        .putExtra(EXTRA_CLIENT_INFO, HashMap(clientInfo))

    companion object {
        const val CONVERSATION_ACTIVITY = "com.meiqia.meiqiasdk.activity.MQConversationActivity"
        const val EXTRA_CUSTOMIZED_ID = "customizedId"
        const val EXTRA_CLIENT_INFO = "clientInfo"
    }
}
