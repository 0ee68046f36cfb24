// Stand-in for Flutter's method channel (not served by any registry): calls and replies travel as
// objects over the stand-in BinaryMessenger.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    /** The answer to one call. */
    interface Result {
        fun success(result: Any?)

        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /** Calls from the other side are handed to handler; a null handler stops taking them. */
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) {
            messenger.setMessageHandler(name, null)
            return
        }
        messenger.setMessageHandler(name) { message, reply ->
            // A success travels as a one-element list; notImplemented as null, as in Flutter.
            handler.onMethodCall(message as MethodCall, object : Result {
                override fun success(result: Any?) = reply(listOf(result))

                override fun notImplemented() = reply(null)
            })
        }
    }

    fun invokeMethod(method: String, arguments: Any?, callback: Result? = null) {
        messenger.send(name, MethodCall(method, arguments)) { reply ->
            if (reply == null) callback?.notImplemented() else callback?.success((reply as List<*>)[0])
        }
    }
}
