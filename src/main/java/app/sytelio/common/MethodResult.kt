/*
 * Funnels the three Flutter MethodChannel.Result callbacks into one handleResult call; errors and
 * unimplemented methods are logged and passed on as null, so subclasses see them the same as a
 * null success.
 */
package app.sytelio.common

import io.flutter.plugin.common.MethodChannel

abstract class MethodResult(val methodName: String) : MethodChannel.Result {

    override fun success(result: Any?) {
        handleResult(result)
    }

    override fun notImplemented() {
        Logger.logErrorFrom(this, "Method '$methodName' not implemented")
        handleResult(null)
    }

    override fun error(errorMessage: String, message: String?, details: Any?) {
        Logger.logErrorFrom(this, "Error on method '$methodName' not implemented. Error message: $errorMessage")
        handleResult(null)
    }

    abstract fun handleResult(result: Any?)

}
