// Stand-in for Flutter's engine (not served by any registry): no Dart VM runs here. Its executor
// holds the native end of the channel pipe and the end that plays Dart (a test or the start
// example).
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger: BinaryMessenger
        /** Where the Dart side sends calls and receives the native side's events. */
        val dartMessenger: BinaryMessenger

        init {
            val (native, dart) = BinaryMessenger.pair()
            binaryMessenger = native
            dartMessenger = dart
        }
    }
}
