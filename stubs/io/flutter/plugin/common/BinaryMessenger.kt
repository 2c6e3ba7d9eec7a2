// Stand-in for Flutter's BinaryMessenger. There is no Dart VM here: messages stay in memory and
// pass as MethodCall objects, so no codec is needed.
package io.flutter.plugin.common

interface BinaryMessenger {
    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    /** A call from the native side to Dart. */
    fun invokeDart(channel: String, call: MethodCall, callback: MethodChannel.Result?)
}
