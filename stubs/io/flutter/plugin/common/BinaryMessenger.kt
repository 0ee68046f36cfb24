// Stand-in for Flutter's embedding (not served by any registry): one end of the pipe between the
// native side and Dart. Messages go to the handler that the other end registered for the channel
// name; a reply goes back through the callback given with the message.
package io.flutter.plugin.common

class BinaryMessenger {
    /** The other end: Dart's for the native messenger, the native one for Dart's. */
    lateinit var peer: BinaryMessenger
        private set

    private val handlers = mutableMapOf<String, (Any?, (Any?) -> Unit) -> Unit>()

    fun setMessageHandler(channel: String, handler: ((message: Any?, reply: (Any?) -> Unit) -> Unit)?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** A message that no handler takes is answered with null, as Flutter does. */
    fun send(channel: String, message: Any?, reply: ((Any?) -> Unit)? = null) {
        val handler = peer.handlers[channel]
        if (handler == null) reply?.invoke(null) else handler(message) { reply?.invoke(it) }
    }

    companion object {
        /** Two messengers joined to each other. */
        fun pair(): Pair<BinaryMessenger, BinaryMessenger> {
            val native = BinaryMessenger()
            val dart = BinaryMessenger()
            native.peer = dart
            dart.peer = native
            return native to dart
        }
    }
}
