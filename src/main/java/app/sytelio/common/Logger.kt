/*
 * Routes log calls to android.util.Log under a tag, either given or taken from the caller's simple
 * class name. Every method returns before writing anything when AppEnvironment.isDebugBuild is
 * true.
 */
package app.sytelio.common

import android.util.Log

/**
 * Common Log management
 */
class Logger {

    companion object {
        val shared get() = this

        //region internal helpers

        private fun debugLog(reporter: String, context: Any?) {
            if (AppEnvironment.isDebugBuild) {
                return
            }
            Log.d(reporter, context.toString())
        }

        //endregion internal helpers

        //region logging macros

        fun logErrorFrom(reporter: Any, context: Any?) {
            // context.toString() turns null into the text "null", so logErrorFrom(x, null) logs
            // "null" while logError(tag, null) logs nothing.
            logError(reporter.javaClass.simpleName, context.toString())
        }

        fun logError(reporter: String, context: Any?) {
            if (AppEnvironment.isDebugBuild) {
                return
            }
            if (context != null) {
                Log.e(reporter, context.toString())
            }
        }

        fun logException(tag: String, errorMessage: String, throwable: Throwable) {
            if (AppEnvironment.isDebugBuild) {
                return
            }
            Log.e(tag, errorMessage)
            logThrowable(tag, throwable)
        }

        fun logThrowable(reporter: String, throwable: Throwable) {
            if (AppEnvironment.isDebugBuild) {
                return
            }
            val error: String? = throwable.message
            // Falls back to toString() when the throwable has no message, then prints the stack
            // trace to standard error.
            if (error != null) Log.e(reporter, error) else Log.e(reporter, throwable.toString())
            throwable.printStackTrace()
        }

        fun logAnonymous(context: Any?) {
            // Uses a fixed tag and goes through the debug path, so it follows the same
            // isDebugBuild check.
            logDebug("Anonymous reporter", context.toString())
        }

        //endregion logging macros

        //region debug logging macros

        fun logDebugFrom(reporter: Any, context: Any?) {
            logDebug(reporter.javaClass.simpleName, context.toString())
        }

        fun logDebug(tag: String, msg: String) {
            debugLog(tag, msg)
        }

        //endregion debug logging macros
    }
}
