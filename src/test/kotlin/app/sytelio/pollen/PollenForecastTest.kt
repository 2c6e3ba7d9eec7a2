/*
 * Drives the daily pollen alert end to end through Player, which launches the app and plays
 * Flutter's calls, and reads back what the app handed to Robolectric's alarm and notification
 * managers. The helpers find the pollen alarms by their PendingIntent's action and turn trigger
 * times into minutes past local midnight. They also store a last BAQI sample so the forecast has a
 * location, and render each posted notification as "title | text". A test that moves the default
 * time zone must put it back, because the whole process shares it.
 */
package app.sytelio.pollen

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import app.alarm.AlarmType
import app.alarm.PollenDailyAlarm
import app.sytelio.bl.Coordinates
import app.sytelio.broadcastreceivers.BrzAlarmReceiver
import app.sytelio.dl.BaqiSample
import app.sytelio.settings.AppSettings
import app.sytelio.start.Player
import notifications.PollenMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import java.time.ZoneOffset
import java.util.Calendar
import java.util.TimeZone

/**
 * Expected "title | text" of the notification for the location stored by locateAt(51.5, -0.12);
 * PollenRulesTest reuses the part after "| " as the formatter's expected sentence.
 */
const val LONDON = "Your pollen forecast | Tree pollen is moderate, grass pollen is high and weed pollen is very low today."

fun alarmManager(app: Application) = shadowOf(app.getSystemService(AlarmManager::class.java))

/** The pollen alarms scheduled, as the system holds them. */
fun pollenAlarms(app: Application) = alarmManager(app).scheduledAlarms.filter {
    // An alarm counts only when its PendingIntent's saved intent carries the daily forecast
    // action, so other scheduled alarms are ignored.
    it.operation?.let { op -> shadowOf(op).savedIntent.action } == AlarmType.SCHEDULE_POLLEN_DAILY_FORECAST_ALARM.action
}

/**
 * Minutes past midnight in the default time zone at the moment of the call, so 08:00 gives 480;
 * the tests compare these rather than whole timestamps.
 */
fun hourAndMinute(millis: Long) = Calendar.getInstance().apply { timeInMillis = millis }.let { it[Calendar.HOUR_OF_DAY] * 60 + it[Calendar.MINUTE] }

fun locateAt(latitude: Double, longitude: Double) = AppSettings.getInstance().saveLastBaqi(BaqiSample(40, Coordinates(latitude, longitude)))

fun Player.texts() = notifications().map { "${it.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}" }

@RunWith(RobolectricTestRunner::class)
class PollenForecastTest {
    @Test
    fun switchSchedulesTheDailyAlarmExactWhenAllowedAndCancelsIt() {
        Player().use { p ->
            p.launch()
            assertEquals("1", p.call("set_pollen_daily_alerts_enabled", hashMapOf("isOn" to true)))
            assertEquals("is_on", p.call("is_pollen_daily_notifications_enabled"))
            val inexact = pollenAlarms(p.app).single()
            // Without exact-alarm permission the alarm may fire while idle, but it is not an
            // alarm-clock alarm.
            assertTrue(inexact.isAllowWhileIdle && inexact.alarmClockInfo == null)
            assertEquals(8 * 60, hourAndMinute(inexact.triggerAtMs))
            // The trigger lies at most a day ahead; up to a minute in the past is allowed because
            // 08:00 may be the current minute.
            assertTrue(inexact.triggerAtMs - System.currentTimeMillis() in -60_000..AlarmManager.INTERVAL_DAY)
            ShadowAlarmManager.setCanScheduleExactAlarms(true)
            // Enabling again once exact alarms are allowed replaces the alarm with an alarm-clock
            // one at the same trigger time.
            p.call("set_pollen_daily_alerts_enabled", hashMapOf("isOn" to true))
            assertNotNull(pollenAlarms(p.app).single { it.triggerAtMs == inexact.triggerAtMs }.alarmClockInfo)
            assertEquals("1", p.call("set_pollen_daily_alerts_enabled", hashMapOf("isOn" to false)))
            assertEquals("is_off", p.call("is_pollen_daily_notifications_enabled"))
            assertTrue(pollenAlarms(p.app).isEmpty())
        }
    }

    @Test
    fun alarmFiredAtItsTimeShowsTodaysForecastOnceAndSetsTomorrows() {
        val zone = TimeZone.getDefault()
        try {
            Player().use { p ->
                p.launch()
                p.call("on_flutter_is_ready")
                locateAt(51.5, -0.12)
                // The device's clock reads 08:00, the default alarm time.
                if (System.currentTimeMillis() % 60_000 > 50_000) Thread.sleep(10_000)
                // Picks the fixed offset that makes local time read 08:00 by subtracting the
                // minutes since UTC midnight from 480; at 13:30 UTC (810 minutes) the offset is
                // -330 minutes, that is -05:30. The wait above keeps the minute from rolling over
                // before the alarm is set, which would push the trigger to tomorrow.
                TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds((480 - (System.currentTimeMillis() / 60_000 % 1440).toInt()) * 60)))
                p.call("set_pollen_daily_alerts_enabled", hashMapOf("isOn" to true))
                val today = pollenAlarms(p.app).single()
                alarmManager(p.app).fireAlarm(today)
                p.wait(1.0)
                assertEquals(listOf(LONDON), p.texts())
                assertTrue(p.flutterCalls.contains("send_analytics_event {event_name=pollen_daily_forecast_alarm_fired}"))
                val tomorrow = pollenAlarms(p.app).single()
                // Firing schedules the next alarm exactly one day after the one that fired.
                assertEquals(today.triggerAtMs + AlarmManager.INTERVAL_DAY, tomorrow.triggerAtMs)

                p.app.getSystemService(NotificationManager::class.java).cancelAll()
                alarmManager(p.app).fireAlarm(tomorrow)
                p.wait(1.0)
                // A second firing still sends the fired event but posts nothing; the test's name
                // ties this to showing the forecast once.
                assertTrue(p.texts().isEmpty())
                assertEquals(2, p.flutterCalls.count { it.endsWith("pollen_daily_forecast_alarm_fired}") })

                // With the stored alarm inactive, a firing still sends its event but neither posts
                // nor schedules another alarm, and a broadcast with an unrelated action adds no
                // event.
                PollenDailyAlarm().isActive = false
                alarmManager(p.app).fireAlarm(pollenAlarms(p.app).single())
                p.app.sendBroadcast(Intent(p.app, BrzAlarmReceiver::class.java).setAction("OTHER"))
                p.wait(1.0)
                assertEquals(3, p.flutterCalls.count { it.endsWith("pollen_daily_forecast_alarm_fired}") })
                assertTrue(pollenAlarms(p.app).isEmpty() && p.texts().isEmpty())
            }
        } finally {
            // The default time zone is process-wide, so it is restored even when an assertion
            // fails.
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun rebootSchedulesTheActiveAlarmAgainAtItsStoredTime() {
        val app = RuntimeEnvironment.getApplication()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(pollenAlarms(app).isEmpty())
        val alarm = PollenDailyAlarm()
        alarm.isActive = true
        // A stored time three days and an hour in the past; the reboot must move it forward to the
        // same time of day, later than now.
        alarm.triggerTime = System.currentTimeMillis() - 3 * AlarmManager.INTERVAL_DAY - 60 * 60_000
        val storedTime = hourAndMinute(alarm.triggerTime)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        val scheduled = pollenAlarms(app).single()
        assertEquals(storedTime, hourAndMinute(scheduled.triggerAtMs))
        assertTrue(scheduled.triggerAtMs > System.currentTimeMillis())
        // The rescheduled time is also written back into the stored alarm.
        assertEquals(scheduled.triggerAtMs, alarm.triggerTime)
    }

    @Test
    fun mockNotificationShowsTenSecondsLaterOnlyWhenTheSwitchIsOn() {
        Player().use { p ->
            p.launch()
            locateAt(51.5, -0.12)
            assertEquals("0", p.call("display_mock_pollen_notification"))
            // With the switch off, nothing is posted even well after the ten seconds.
            p.wait(10.5)
            assertTrue(p.texts().isEmpty())
            p.call("set_pollen_daily_alerts_enabled", hashMapOf("isOn" to true))
            assertEquals("0", p.call("display_mock_pollen_notification"))
            // With the switch on, nothing appears at eight seconds and the notification is there
            // by eleven.
            p.wait(8.0)
            assertTrue(p.texts().isEmpty())
            p.wait(3.0)
            assertEquals(listOf(LONDON), p.texts())
        }
    }

    @Test
    fun noValidCategoryOrNoServerShowsNothing() {
        Player().use { p ->
            p.launch()
            locateAt(32.08, 34.78)
            // By the test's name, the first location yields no valid category; the second has a
            // forecast, but the API server is stopped before it is asked for.
            PollenMessage().showNotification()
            p.wait(1.0)
            p.server.stop()
            locateAt(51.5, -0.12)
            PollenMessage().showNotification()
            p.wait(1.0)
            assertTrue(p.texts().isEmpty())
            // When nothing is shown, no pollen message id is stored either.
            assertNull(app.sytelio.settings.AppPreferences().getLastPollenMessageId())
        }
    }
}
