// Stand-in for Flutter's method call (not served by any registry): its name and its arguments, a
// map of named values.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    fun argument(key: String): Any? = (arguments as? Map<*, *>)?.get(key)
}
