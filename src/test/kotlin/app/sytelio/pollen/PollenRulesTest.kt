/*
 * Checks two rules behind the daily pollen alert. One is the sentence PollenNotificationFormatter
 * builds from a day's category forecasts; the other is the next trigger
 * AlarmScheduler.computeNextTrigger returns for a given time.
 */
package app.sytelio.pollen

import android.app.AlarmManager
import app.alarm.AlarmScheduler
import app.pollen.PollenNotificationFormatter
import app.forecast.CategoryForecast
import app.forecast.DailyForecast
import app.forecast.ForecastCategory.GRASS
import app.forecast.ForecastCategory.TREE
import app.forecast.ForecastCategory.WEED
import app.forecast.ForecastCategory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class PollenRulesTest {
    /**
     * A null level becomes the text "null" and marks the category invalid; visible applies to
     * every pair passed in one call.
     */
    private fun forecast(vararg levels: Pair<ForecastCategory, String?>, visible: Boolean = true) =
        levels.map { (category, level) -> CategoryForecast(category, level ?: "null", visible, level != null) }

    private fun message(vararg forecasts: List<CategoryForecast>) =
        PollenNotificationFormatter().buildMessage(DailyForecast("2026-05-01", forecasts.flatMap { it }))

    @Test
    fun formatterNamesOneToThreeValidCategoriesCapitalisingTheFirst() {
        assertEquals("", message())
        // There is no sentence when no category qualifies: a level of "0", an invalid level and a
        // hidden category are all left out.
        assertEquals("", message(forecast(TREE to "0", GRASS to null), forecast(WEED to "3", visible = false)))
        assertEquals("Grass pollen is high today.", message(forecast(TREE to null, GRASS to "4"), forecast(WEED to "2", visible = false)))
        // Two categories are joined with "and"; level 2 reads "low" and level 5 reads "very high",
        // while grass at "0" is skipped.
        assertEquals("Tree pollen is low and weed pollen is very high today.", message(forecast(TREE to "2", GRASS to "0", WEED to "5")))
        assertEquals(LONDON.substringAfter("| "), message(forecast(TREE to "3", GRASS to "4", WEED to "1")))
        // A second TREE entry is ignored, and the first one's level is used.
        assertEquals(LONDON.substringAfter("| "), message(forecast(TREE to "3", GRASS to "4", WEED to "1", TREE to "2")))
    }

    @Test
    fun nextTriggerIsTodayUntilItsMinuteHasPassedThenTomorrow() {
        // Near the end of a minute the test waits three seconds, so that all three calls fall in
        // the minute captured below.
        if (Calendar.getInstance()[Calendar.SECOND] > 57) Thread.sleep(3_000)
        val minute = Calendar.getInstance().apply { set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        fun at(minutes: Int) = (minute.clone() as Calendar).apply { add(Calendar.MINUTE, minutes) }
        assertEquals(minute.timeInMillis, AlarmScheduler.computeNextTrigger(at(0), false))
        assertEquals(at(1).timeInMillis, AlarmScheduler.computeNextTrigger(at(1), false))
        // A minute already past moves the trigger to the same time tomorrow.
        assertEquals(at(-1).timeInMillis + AlarmManager.INTERVAL_DAY, AlarmScheduler.computeNextTrigger(at(-1), false))
    }
}
