// Stand-in for Google Play services' LocationRequest: the parameters of a location update
// request (intervals in milliseconds, priority code); the setters return the request.
package com.google.android.gms.location

class LocationRequest {
    private var intervalMillis = 60 * 60 * 1000L
    /**
     * When unset, the fastest interval is the interval itself. Play services' LocationRequest
     * instead defaults it to a sixth of the interval.
     */
    private var fastestIntervalMillis: Long? = null
    private var priorityCode = PRIORITY_BALANCED_POWER_ACCURACY
    private var maxWaitTimeMillis = 0L

    /** Desired time between fixes, in ms. */
    val interval: Long get() = intervalMillis

    /** Shortest time between fixes, in ms; the interval unless set. */
    val fastestInterval: Long get() = fastestIntervalMillis ?: intervalMillis

    val priority: Int get() = priorityCode

    /** Longest time a fix may be held back for batching, in ms (0: not batched). */
    val maxWaitTime: Long get() = maxWaitTimeMillis

    fun setInterval(millis: Long): LocationRequest {
        require(millis >= 0) { "interval must be >= 0: $millis" }
        intervalMillis = millis
        return this
    }

    fun setFastestInterval(millis: Long): LocationRequest {
        require(millis >= 0) { "fastest interval must be >= 0: $millis" }
        fastestIntervalMillis = millis
        return this
    }

    fun setPriority(priority: Int): LocationRequest {
        require(priority in PRIORITIES) { "unknown priority: $priority" }
        priorityCode = priority
        return this
    }

    fun setMaxWaitTime(millis: Long): LocationRequest {
        require(millis >= 0) { "max wait time must be >= 0: $millis" }
        maxWaitTimeMillis = millis
        return this
    }

    private companion object {
        // high accuracy, balanced power, low power, no power
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102
        val PRIORITIES = setOf(100, PRIORITY_BALANCED_POWER_ACCURACY, 104, 105)
    }
}
