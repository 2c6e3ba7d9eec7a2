package app.sytelio.util

import io.flutter.plugin.common.MethodChannel

/**
 * Every outcome reaches onResult; errors and unimplemented methods pass null, which looks the same
 * as a successful null result.
 */
abstract class ChannelCallback(methodName: String): MethodChannel.Result {
  var methodName = "";

  /// Create new instance of the method channel callback, a method name need to be passed though
  /// this is to provide more insight with logs on which particular channel method failed
  init {
    // The name is used only in log text.
    this.methodName = methodName
  }

  override fun success(status: Any?) = onResult(status)

  override fun error(errorMessage: String, message: String?, details: Any?) {
    AppLogger.error(this, "Error on method '$methodName' not implemented. Error message: $errorMessage")
    onResult(null)
  }

  override fun notImplemented() {
    AppLogger.error(this, "Method '$methodName' not implemented")
    onResult(null)
  }

  abstract fun onResult(result: Any?)
}
