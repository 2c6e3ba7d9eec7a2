/*
 * Provides debug logging helpers that write nothing when Utils.isReleaseVersion() is true. Object
 * reporters are tagged with their simple class name. Messages are turned into strings, then sent
 * to Log.d for log or Log.e for error.
 */
package app.sytelio.util

import android.util.Log

class AppLogger {
  companion object {
    private fun _log(reporter: String, logMessage: Any?) {
      if (Utils.isReleaseVersion()) return
      Log.d(reporter, "$logMessage")
    }

    fun log(reporter: Any, logMessage: Any?) {
      log(reporter.javaClass.simpleName, "$logMessage")
    }

    fun log(logMessage: Any?) {
      log("Anonymous reporter", "$logMessage")
    }

    fun error(reporter: Any, logMessage: Any?) {
      error(reporter.javaClass.simpleName, "$logMessage")
    }

    fun error(reporter: String, throwable: Throwable) {
      if (Utils.isReleaseVersion()) return
      Log.e(reporter, throwable.message ?: throwable.toString())
      throwable.printStackTrace()
    }

    fun error(reporter: String, logMessage: Any?) {
      if (Utils.isReleaseVersion()) return
      // A null message is skipped here. Calls through error(reporter: Any, ...) already turned
      // null into the text "null", so they still log.
      logMessage?.let { Log.e(reporter, "$logMessage") }
    }

    @JvmStatic
    fun log(tag: String, msg: String) {
      _log(tag, msg)
    }

    /**
     * Logs the given message first, then the throwable's own message and its stack trace.
     */
    fun error(tag: String, errorMessage: String, throwable: Throwable) {
      if (Utils.isReleaseVersion()) return
      Log.e(tag, errorMessage)
      error(tag, throwable)
    }
  }
}
