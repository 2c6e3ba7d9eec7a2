/*
 * Exposes a private flag that starts false and that nothing in this class changes.
 */
package app.sytelio.common

class DebugFlags {

    companion object {
        private var debugEnabled: Boolean = false

        fun isDebugEnabled(): Boolean {
            return debugEnabled
        }
    }
}
