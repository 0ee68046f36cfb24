// Stand-in for Flutter's method channel (not served by any registry), under the names the code
// gives it: calls and replies travel as objects over the stand-in BinaryMessenger.
package channel

import io.flutter.plugin.common.BinaryMessenger

/** A method call: its name and its arguments, a map of named values. */
class PluginCall(val method: String, val arguments: Any?) {
    fun argument(key: String): Any? = (arguments as? Map<*, *>)?.get(key)
}

class PurchaseCallbacks(private val messenger: BinaryMessenger, private val name: String) {

    /** The answer to one call. */
    interface ResultCallback {
        fun success(value: Any?)

        fun notImplemented()

        /** How a flow that ends later answers: the same reply as success. */
        fun onResult(value: Any?) = success(value)
    }

    /** Calls from the other side are handed to handler; a null handler stops taking them. */
    fun setMethodCallHandler(handler: ((PluginCall, ResultCallback) -> Unit)?) {
        if (handler == null) {
            messenger.setMessageHandler(name, null)
            return
        }
        messenger.setMessageHandler(name) { message, reply ->
            // A success travels as a one-element list; notImplemented as null, as in Flutter.
            handler(message as PluginCall, object : ResultCallback {
                override fun success(value: Any?) = reply(listOf(value))

                override fun notImplemented() = reply(null)
            })
        }
    }

    fun invokeMethod(method: String, arguments: Any?, callback: ResultCallback? = null) {
        messenger.send(name, PluginCall(method, arguments)) { reply ->
            if (reply == null) callback?.notImplemented() else callback?.success((reply as List<*>)[0])
        }
    }
}
