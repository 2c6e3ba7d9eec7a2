/*
 * Checks that analytics events reach Flutter in order. Some are posted while no MainActivity
 * exists (a location broadcast, then the daily pollen alarm) and some after launch (silent pushes
 * with the location sensors on and then off, and removal of a widget). The test turns on the alert
 * settings directly, triggers each source, and then matches the expected events as an ordered
 * subsequence of everything Flutter received.
 */
package app.sytelio.eventbus

import alerts.AlertSettings
import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import app.sytelio.R
import app.sytelio.location.LocationUpdatesBroadcastReceiver
import app.sytelio.service.LOCATION
import app.sytelio.start.Player
import app.sytelio.widget.BaqiMonitorWidgetProvider
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AnalyticsEventsTest {
    @Test
    fun eventsPostedWithAndWithoutAMainActivityReachFlutterInOrder() {
        Player().use { p ->
            val app = p.app
            // LOCATION is granted before anything runs, so background fetches are allowed.
            shadowOf(app).grantPermissions(*LOCATION)
            val locations = shadowOf(app.getSystemService(LocationManager::class.java))
            fun fix(longitude: Double) = Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 48.85; this.longitude = longitude; time = System.currentTimeMillis()
            }
            AlertSettings.setBaqiAlertsEnabled(true)
            AlertSettings.setBackgroundBaqiEnabled(true)
            AlertSettings.setPollenDailyAlertsEnabled(app, true)
            // No MainActivity yet: the location service delivers a fix, then the daily alarm fires.
            app.sendBroadcast(Intent(app, LocationUpdatesBroadcastReceiver::class.java)
                .setAction("app.sytelio.service.action.PROCESS_UPDATES")
                .putExtra(LocationManager.KEY_LOCATION_CHANGED, fix(2.35)))
            p.wait(1.0)
            val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
            // The one scheduled alarm is fired. The events expected next show it is the pollen
            // daily alarm.
            alarms.fireAlarm(alarms.scheduledAlarms.single())
            p.wait(1.0)
            p.launch()
            p.call("on_flutter_is_ready")
            // With one alive: a silent push fetches the location with the sensors on, then off.
            locations.simulateLocation(fix(2.36))
            // A push carrying a "refresh" extra starts a location fetch. With the providers still
            // on, the fetch goes through the sensor.
            p.push(Intent().putExtra("refresh", "1"))
            // Turning off both GPS and network providers makes the next push fetch without the
            // sensor.
            locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
            locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
            p.push(Intent().putExtra("refresh", "2"))
            // A widget is created and its deletion broadcast at once, which posts
            // user_removed_widget.
            val widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(BaqiMonitorWidgetProvider::class.java, R.layout.baqi_monitor_widget)
            app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(ComponentName(app, BaqiMonitorWidgetProvider::class.java))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget))
            p.settle()

            // Takes a recorded call such as "send_analytics_event {event_name=x}" and keeps only
            // x, by taking the text after "=" and trimming the closing brace.
            val events = p.flutterCalls.filter { it.startsWith("send_analytics_event") }.map { it.substringAfter("=").trimEnd('}') }
            assertTrue(events.contains("baqi_alert_worker_executed"))
            val expected = listOf(
                "location_updated", "baqi_alert_notification_shown", "pollen_daily_forecast_alarm_fired",
                "pollen_daily_forecast_notification_scheduled", "silent_push_received", "background_location_fetch_with_sensor",
                "location_updated", "silent_push_received", "background_location_fetch_without_sensor", "user_removed_widget",
            )
            // Other runs (the worker, the fetch on entering the foreground) may post in between.
            expected.fold(events) { rest, event ->
                assertTrue("$event after the ones before it", event in rest)
                rest.drop(rest.indexOf(event) + 1)
            }
        }
    }
}
