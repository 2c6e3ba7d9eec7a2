/*
 * Checks the air-quality alert text chosen from a new sample and the previous alerted one, how a
 * sample's status follows its age, and that unreadable stored samples come back as null. Samples
 * are built relative to the current clock, so every age is measured in hours before now.
 */
package alerts

import android.content.Context
import app.sytelio.application.BrzApplication
import app.sytelio.bl.Coordinates
import app.sytelio.dl.BaqiSample
import app.sytelio.settings.AppSettings
import app.sytelio.settings.FreshnessThreshold.INVALID
import app.sytelio.settings.FreshnessThreshold.OUTDATED
import app.sytelio.settings.FreshnessThreshold.UPDATED
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BaqiAlertRulesTest {
    /**
     * One hour in milliseconds, kept as a Double so fractional hour counts can be scaled before
     * converting to a Long.
     */
    private val hour = 3_600_000.0

    /**
     * The timestamp is now minus the age. For example, hoursAgo = 1.1 gives a time 3,960,000 ms in
     * the past, and a negative age puts the sample in the future.
     */
    private fun sample(baqi: Int, hoursAgo: Double = 0.0) =
        BaqiSample(baqi, Coordinates(51.5, -0.12), System.currentTimeMillis() - (hoursAgo * hour).toLong())

    /**
     * With no previous value the builder gets null. Otherwise the previous sample is aged by
     * hoursAgo, which defaults to 2 hours, so that the hourly limit is passed.
     */
    private fun message(baqi: Int, previous: Int? = null, hoursAgo: Double = 2.0) =
        BaqiAlertMessageBuilder().buildAlertMessage(sample(baqi), previous?.let { sample(it, hoursAgo) })

    @Test
    fun messageBuilderAlertsOnBadAirThenOnCategoryChangesAtMostHourly() {
        val sad = " \uD83D\uDE27"
        assertEquals("Air quality is poor (9)$sad", message(9))
        assertEquals("", message(70))
        assertEquals("", message(101))
        assertEquals("", message(9, 70, hoursAgo = 0.9))
        assertEquals("Air quality has worsened. It is now moderate (45)$sad", message(45, 70, hoursAgo = 1.1))
        assertEquals("Air quality has worsened. It is now low (30)$sad", message(30, 45))
        assertEquals("Air quality has worsened. It is now poor (9)$sad", message(9, 30))
        assertEquals("", message(30, 9))
        assertEquals("Air quality has improved. It is now good (65) \uD83D\uDE0C", message(65, 45))
        assertEquals("", message(85, 65))
        // When the category stays the same (45 then 40, both moderate), there is no message after
        // 8 hours. After 9.5 hours a "still moderate" reminder is sent.
        assertEquals("", message(40, 45, hoursAgo = 8.0))
        assertEquals("Air quality is still moderate (40)$sad", message(40, 45, hoursAgo = 9.5))
    }

    @Test
    fun sampleFreshnessFollowsItsAge() {
        assertEquals(
            listOf(UPDATED, UPDATED, OUTDATED, OUTDATED, INVALID),
            listOf(-0.1, 0.45, 0.55, 2.9, 3.1).map { sample(50, it).status })
    }

    @Test
    fun malformedStoredSamplesReadAsNone() {
        BrzApplication.context.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
            .putString("last_baqi", "{not json").putString("last_baqi_alert", "[9]").commit()
        assertNull(AppSettings.getInstance().getLastBaqi())
        assertNull(AppSettings.getInstance().lastBaqiAlert)
    }
}
