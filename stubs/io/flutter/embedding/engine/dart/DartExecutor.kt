// Stand-in for Flutter's DartExecutor. No Dart code runs: whoever plays the Dart side sets
// dartSide to receive the native side's calls and calls callNative to reach the native handlers.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DartExecutor : BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** The Dart side: receives each call the native side makes, with its channel. */
    var dartSide: ((channel: String, call: MethodCall, callback: MethodChannel.Result?) -> Unit)? = null

    val binaryMessenger: BinaryMessenger get() = this

    override fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /**
     * The call reaches dartSide at once on the caller's thread, whereas Flutter delivers calls and
     * replies asynchronously.
     */
    override fun invokeDart(channel: String, call: MethodCall, callback: MethodChannel.Result?) {
        dartSide?.invoke(channel, call, callback) ?: callback?.notImplemented()
    }

    /** A call from Dart; with no handler on the channel it is not implemented, as in Flutter. */
    fun callNative(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }

    fun detach() {
        handlers.clear()
        dartSide = null
    }
}
