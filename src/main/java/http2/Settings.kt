package http2

/**
 * Describes peer connection preferences.
 */
class Settings {
    /** Bit mask of configured values. */
    private var present = 0

    /** Current values. */
    private val values = IntArray(SETTINGS_COUNT)

    /**
     * There is no presence check, so an unset id reads as 0. An id outside 0 until SETTINGS_COUNT
     * throws ArrayIndexOutOfBoundsException.
     */
    operator fun get(id: Int): Int
        = values[id]

    /**
     * Returns the number of values set.
     */
    fun size(): Int
        = present.countOneBits()

    /**
     * Returns the configured header table size, or -1 if none is configured.
     */
    fun getHeaderTableSize(): Int
        = if ((present and (1 shl SETTINGS_HEADER_TABLE_SIZE)) != 0) values[SETTINGS_HEADER_TABLE_SIZE] else -1

    /**
     * Writes `other` into this. If any setting is populated by this and
     * `other`, the value from `other` will be kept.
     */
    fun merge(other: Settings) {
        // Only ids set in other are copied. Ids unset there keep this object's value and presence
        // bit.
        for (i in 0 until SETTINGS_COUNT) {
            if (other.isSet(i)) set(i, other[i])
        }
    }

    /**
     * Returns true if a value is configured at `id`.
     */
    fun isSet(id: Int): Boolean {
        // Ids from 10 through 31 always report false, because set ignores them.
        return present and (1 shl id) != 0
    }

    /**
     * Sets the value at `id`. Ids outside the range of settings are ignored.
     *
     * @param value value for the setting
     * @return this Settings object.
     */
    operator fun set(id: Int, value: Int): Settings {
        // The same bound limits both the array index and the bit mask to SETTINGS_COUNT bits.
        // Out-of-range ids are dropped silently, and the call still returns this for chaining.
        if (id in values.indices) {
            present = present or (1 shl id)
            values[id] = value
        }

        return this
    }

    /**
     * Returns the configured maximum number of concurrent streams, or
     * [Int.MAX_VALUE] if none is configured.
     */
    fun getMaxConcurrentStreams(): Int
        = if ((present and (1 shl SETTINGS_MAX_CONCURRENT_STREAMS)) != 0) values[SETTINGS_MAX_CONCURRENT_STREAMS] else Int.MAX_VALUE

    /**
     * Returns the configured maximum frame size, or `defaultValue` if none
     * is configured.
     */
    fun getMaxFrameSize(defaultValue: Int): Int
        = if ((present and (1 shl SETTINGS_MAX_FRAME_SIZE)) != 0) values[SETTINGS_MAX_FRAME_SIZE] else defaultValue

    /**
     * Returns the configured size of the peer's flow control receive window in
     * bytes, or 65535 if none is configured.
     */
    fun getInitialWindowSize(): Int
        = if ((present and (1 shl SETTINGS_INITIAL_WINDOW_SIZE)) != 0) values[SETTINGS_INITIAL_WINDOW_SIZE] else 65535

    /**
     * Ids are bit positions in present, so SETTINGS_HEADER_TABLE_SIZE (1) is mask 0b10 and
     * SETTINGS_MAX_FRAME_SIZE (5) is mask 0b100000.
     */
    companion object {
        // Maximum size of the header compression table used to decode
        // header blocks, in octets.
        const val SETTINGS_HEADER_TABLE_SIZE = 0x1

        // Maximum number of concurrent streams that the sender will allow.
        const val SETTINGS_MAX_CONCURRENT_STREAMS = 0x4

        // Sender's initial window size, in octets, for stream-level flow control.
        const val SETTINGS_INITIAL_WINDOW_SIZE = 0x7

        // Size of the largest frame payload that the sender is willing to
        // receive, in octets.
        const val SETTINGS_MAX_FRAME_SIZE = 0x5

        /**
         * Sizes both values and the presence mask. Every SETTINGS_ id, the largest being 0x7, must
         * stay below it.
         */
        private const val SETTINGS_COUNT = 10
    }
}
