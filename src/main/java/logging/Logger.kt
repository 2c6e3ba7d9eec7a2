/*
 * Writes warnings and debug lines to Android's log under the caller's tag.
 */
package logging

import android.util.Log

object Logger {
    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }
}
