/*
 * Feeds Firebase Cloud Messaging intents to AppFirebaseMessagingService through Player.push and
 * checks what follows. That covers the analytics events sent to Flutter, the notification posted
 * while the activity is in the foreground, and the place a tapped notification opens. For a
 * data-only refresh message it covers the location fetch and the widget update. Each test starts
 * from ready(), which launches MainActivity and plays on_flutter_is_ready.
 */
package app.sytelio.service

import android.Manifest
import android.app.Notification
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import app.sytelio.R
import app.sytelio.bl.BrzPlace
import app.sytelio.bl.Coordinates
import app.sytelio.settings.AppSettings
import app.sytelio.settings.PlaceStore
import app.sytelio.start.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Fine, coarse and background location together, as the silent-push test grants them.
 */
val LOCATION = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)

@RunWith(RobolectricTestRunner::class)
class PushMessagesTest {
    private fun message(vararg extras: Pair<String, String>) =
        Intent("com.google.firebase.MESSAGING_EVENT").apply { extras.forEach { putExtra(it.first, it.second) } }

    private fun notice(vararg data: Pair<String, String>) =
        message("gcm.notification.title" to "Fire near you", "gcm.notification.body" to "3 km north", *data)

    private fun ready() = Player().also { it.launch(); it.call("on_flutter_is_ready") }

    @Test
    fun aPushInTheForegroundIsShownOnTheFireChannelAndItsTapOpensItsPlace() {
        ready().use { p ->
            val place = BrzPlace(Coordinates(45.5, -73.6), "Montreal").toJson()
            // An unknown launch type is replaced by FIRE_NOTIFICATION before the message is handled.
            p.push(notice("PlaceDataType" to place, "LaunchTypeName" to "NO_SUCH_TYPE"))
            assertTrue(p.flutterCalls.contains("send_analytics_event {event_name=push_notification_received}"))
            val shown = p.notifications().single()
            assertEquals("fire_alerts_remote_notification_channel_id", shown.channelId)
            assertEquals("Fire near you", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
            assertEquals("3 km north", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
            p.tap()
            // The tap reaches MainActivity, which reports the substituted launch type and the
            // exact place JSON the message carried.
            assertEquals("FIRE_NOTIFICATION", p.call("get_activity_launch_type"))
            assertEquals(place, p.call("get_launching_action_place"))
        }
    }

    @Test
    fun aTappedPushOpensItsCoordinatesAsAPlaceAndUnreadableOnesAsNone() {
        ready().use { p ->
            p.push(notice("CoordinatesDataType" to """{"latitude":48.85,"longitude":2.35}"""))
            p.tap()
            // Coordinates alone come back as a place JSON holding those coordinates.
            val place = BrzPlace.fromJson(p.call("get_launching_action_place") as String)
            assertEquals(48.85, place.coordinates.latitude, 0.0)
            assertEquals(2.35, place.coordinates.longitude, 0.0)
            p.push(notice("CoordinatesDataType" to "north of here"))
            p.tap()
            // Text that is not coordinates JSON leaves no place, which is reported as "0".
            assertEquals("0", p.call("get_launching_action_place"))
        }
    }

    @Test
    fun aPushInTheBackgroundOnlySendsItsEvent() {
        ready().use { p ->
            p.background()
            p.push(notice())
            assertTrue(p.flutterCalls.contains("send_analytics_event {event_name=push_notification_received}"))
            // With the activity stopped, the service posts nothing itself.
            assertTrue(p.notifications().isEmpty())
        }
    }

    @Test
    fun aSilentPushFetchesTheLocationAndUpdatesTheWidgetsOnlyWithBackgroundWorkOn() {
        ready().use { p ->
            shadowOf(p.app).grantPermissions(*LOCATION)
            val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 51.51; longitude = -0.13; time = System.currentTimeMillis() }
            shadowOf(p.app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
            val widget = shadowOf(AppWidgetManager.getInstance(p.app)).createWidget(app.sytelio.widget.BaqiMonitorWidgetProvider::class.java, R.layout.baqi_monitor_widget)
            val home = Coordinates(40.71, -74.0)
            // The widget gets a place other than the device's, so the sample for that place shows
            // whether widgets were refreshed.
            PlaceStore.savePlace(widget, BrzPlace(home, "Home"))
            p.background()
            // Each push's events, leaving out the worker's, which WorkManager may run at any time.
            fun pushed(data: String): List<String> {
                // Only calls made after this index belong to the push being checked.
                val before = p.flutterCalls.size
                p.push(message("refresh" to data))
                p.wait(1.0)
                return p.flutterCalls.drop(before).filter { it.startsWith("send_analytics_event") && "worker" !in it }
                    .map { it.substringAfter("=").trimEnd('}') }
            }
            // With background work off, the silent push only reports itself.
            assertEquals(listOf("silent_push_received"), pushed("1"))
            p.call("set_background_baqi_enabled", hashMapOf("isOn" to true))
            // With background work on, the push also fetches the location from the sensor and
            // reports the update.
            assertEquals(listOf("silent_push_received", "background_location_fetch_with_sensor", "location_updated"), pushed("2"))
            assertEquals(51.51, AppSettings.getInstance().getLastBaqi()!!.location.latitude, 0.0)
            // The widget's place now has a sample whose BAQI is not negative.
            assertFalse(AppSettings.getInstance().getOrCreateSample(home).baqi < 0)
        }
    }
}
