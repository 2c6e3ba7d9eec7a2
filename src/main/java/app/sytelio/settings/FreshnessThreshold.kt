/*
 * Holds the freshness limits: 1,800,000 ms is 30 minutes and 10,800,000 ms is 3 hours.
 */
package app.sytelio.settings

/**
 * Age limits of a BAQI sample, in milliseconds: younger than UPDATED's threshold is fresh, younger
 * than OUTDATED's is still shown, older is invalid.
 */
enum class FreshnessThreshold(private val threshold: Long) {
    UPDATED(30 * 60 * 1000L),
    OUTDATED(3 * 60 * 60 * 1000L),
    INVALID(Long.MAX_VALUE);

    fun getThreshold(): Long = threshold
}
