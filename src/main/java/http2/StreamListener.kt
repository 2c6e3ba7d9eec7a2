/*
 * Receives HTTP/2 stream events keyed by stream id: request headers, response headers, data chunks
 * and resets. The Boolean results are returned to the caller. The companion provides NO_OP, which
 * ignores resets and returns true for every other event.
 */
package http2

import okio.BufferedSource

interface StreamListener {
    fun onRequestHeaders(streamId: Int, requestHeaders: List<Header>): Boolean

    fun onHeaders(streamId: Int, responseHeaders: List<Header>, last: Boolean): Boolean

    fun onData(streamId: Int, source: BufferedSource, byteCount: Int, last: Boolean): Boolean

    fun rstStream(streamId: Int, errorCode: ErrorCode)

    companion object {
        private class NoOpListener: StreamListener {
            override fun rstStream(streamId: Int, errorCode: ErrorCode) {
            }

            override fun onData(
                streamId: Int,
                source: BufferedSource,
                byteCount: Int,
                last: Boolean
            ): Boolean {
                // Consumes the announced bytes from the source even though they are discarded, so
                // they are not left unread.
                source.skip(byteCount.toLong())

                return true
            }

            override fun onRequestHeaders(streamId: Int, requestHeaders: List<Header>): Boolean {
                return true
            }

            override fun onHeaders(
                streamId: Int,
                responseHeaders: List<Header>,
                last: Boolean
            ): Boolean {
                return true
            }
        }

        // Java callers read NO_OP as a plain field instead of through a getter.
        @JvmField
        val NO_OP: StreamListener = NoOpListener()
    }
}
