/*
 * Exercises the home-screen widget from two sides: broadcasts the shadow AppWidgetManager host
 * sends to BaqiMonitorWidgetProvider, and Flutter's calls played by Player. shown reads a widget's
 * rendered text views and its location-off icon into one string, so each check compares those
 * strings. parisAndTelAviv builds the common starting state, one widget following the device and
 * one fixed on a stored place. The display and icon tests then vary that state.
 */
package app.sytelio.widget

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.appwidget.AppWidgetManager.*
import android.content.Intent
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.sytelio.MainActivity
import app.sytelio.R
import app.sytelio.bl.Coordinates
import app.sytelio.dl.BaqiSample
import app.sytelio.settings.AppPreferences
import app.sytelio.settings.AppSettings
import app.sytelio.start.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The home-screen widget, run from the widget host's broadcasts and from Flutter's calls. */
@RunWith(RobolectricTestRunner::class)
class BaqiMonitorWidgetTest {
    /**
     * The place JSON passed to Flutter calls and expected back unchanged from
     * get_application_widget_place.
     */
    private val tlv = """{"coordinates":{"latitude":32.0853,"longitude":34.7818},"name":"Tel Aviv","addressDescription":"","city":"IL","country":"Israel","order":0}"""
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * These are getters, so each use reads the current test's application.
     */
    private val host get() = shadowOf(getInstance(app))
    private val locations get() = shadowOf(app.getSystemService(LocationManager::class.java))

    /** The user adds two widgets: the host sends ENABLED, then UPDATE. */
    private fun addTwoWidgets() = host.createWidgets(BaqiMonitorWidgetProvider::class.java, R.layout.baqi_monitor_widget, 2)

    private fun Player.hostSends(action: String, extras: Intent.() -> Unit = {}) {
        // Sends an explicit broadcast to the provider class, as the host would deliver it, then
        // settles so its work finishes.
        app.sendBroadcast(Intent(action).setClass(app, BaqiMonitorWidgetProvider::class.java).apply(extras))
        settle()
    }

    private fun Player.placeOf(id: Int) = call("get_application_widget_place", hashMapOf("id" to id))

    /** "BAQI|label|place", and " !" when the location-off icon shows. */
    private fun shown(id: Int): String {
        val view = host.getViewFor(id)
        fun text(res: Int) = view.findViewById<TextView>(res).text
        // The icon counts only when it is VISIBLE; GONE and INVISIBLE both leave the mark off.
        val icon = if (view.findViewById<View>(R.id.ic_error).visibility == View.VISIBLE) " !" else ""
        return "${text(R.id.txt_baqi_level)}|${text(R.id.txt_baqi_description)}|${text(R.id.location_text)}$icon"
    }

    /** Widget 1 on "My location" (Flutter reports the device in Paris, BAQI 45), widget 2 on Tel Aviv (86). */
    private fun Player.parisAndTelAviv(): IntArray {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION)
        val ids = addTwoWidgets()
        launch()
        // Flutter reports this as the device's current location.
        val paris = hashMapOf("latitude" to 48.8566, "longitude" to 2.3522, "isCurrentDeviceLocation" to true)
        call("update_location", hashMapOf("location" to paris))
        wait(0.5)
        hostSends(ACTION_APPWIDGET_UPDATE) { putExtra(EXTRA_APPWIDGET_IDS, ids) }
        // Before background BAQI is on, both widgets show the icon.
        assertEquals(listOf("45|Moderate|My location !", "45|Moderate|My location !"), ids.map { shown(it) })
        call("set_background_baqi_enabled", hashMapOf("isOn" to true))
        call("update_widget_location", hashMapOf("id" to ids[1], "place" to tlv))
        // Right after a place is set, its BAQI and label stay empty until the wait lets the fetch
        // finish.
        assertEquals("||Tel Aviv, IL !", shown(ids[1]))
        wait(0.5)
        return ids
    }

    @Test
    fun addingTheFirstWidgetAndRemovingTheLastSetTheFlags() {
        Player().use { p ->
            val ids = addTwoWidgets()
            p.launch()
            val added = listOf("is_widget_added", "did_user_add_widget", "did_user_add_widget", "did_user_remove_widget")
            // did_user_add_widget is true only on its first read after the widgets were added.
            assertEquals(listOf(true, true, false, false), added.map { p.call(it) })
            ids.forEach { id -> p.hostSends(ACTION_APPWIDGET_DELETED) { putExtra(EXTRA_APPWIDGET_ID, id) } }
            p.hostSends(ACTION_APPWIDGET_DISABLED)
            val removed = listOf("is_widget_added", "did_user_remove_widget", "did_user_remove_widget", "did_user_add_widget")
            // After the deletions and DISABLED, the remove flag reads true once and the add flag
            // stays false.
            assertEquals(listOf(false, true, false, false), removed.map { p.call(it) })
        }
    }

    @Test
    fun configuringAWidgetStoresItsPlaceAndHandsItsIdBack() {
        Player().use { p ->
            val ids = addTwoWidgets()
            p.launch(Intent(ACTION_APPWIDGET_CONFIGURE).setClass(app, MainActivity::class.java).putExtra(EXTRA_APPWIDGET_ID, ids[1]))
            assertEquals("APP_WIDGET_CONFIG", p.call("get_activity_launch_type"))
            // The configure intent's widget id becomes the widget being edited.
            assertEquals(ids[1], p.call("get_currently_edited_widget_id"))
            assertEquals("1", p.call("update_widget_location", hashMapOf("id" to ids[1], "place" to tlv)))
            val activity = shadowOf(p.activity)
            assertEquals(Activity.RESULT_OK, activity.resultCode)
            // Storing a place while configuring sets RESULT_OK with the widget id, which the host
            // needs in order to keep the widget.
            assertEquals(ids[1], activity.resultIntent.getIntExtra(EXTRA_APPWIDGET_ID, -1))
            assertEquals(tlv, p.placeOf(ids[1]))
            assertEquals("||Tel Aviv, IL !", shown(ids[1]))
        }
    }

    @Test
    fun anOrdinaryLaunchEditsNoWidgetAndHandsNoResult() {
        Player().use { p ->
            val ids = addTwoWidgets()
            p.launch()
            // An ordinary launch reports 0 as the edited widget.
            assertEquals(0, p.call("get_currently_edited_widget_id"))
            p.call("update_widget_location", hashMapOf("id" to ids[0], "place" to tlv))
            // Without a configure launch the result stays canceled, even though the place is
            // stored.
            assertEquals(Activity.RESULT_CANCELED, shadowOf(p.activity).resultCode)
            assertEquals(tlv, p.placeOf(ids[0]))
        }
    }

    @Test
    fun eachWidgetShowsItsPlaceOrMyLocationWithItsBaqi() {
        Player().use { p ->
            val ids = p.parisAndTelAviv()
            p.hostSends(ACTION_APPWIDGET_UPDATE) { putExtra(EXTRA_APPWIDGET_IDS, ids) }
            assertEquals(listOf("45|Moderate|My location", "86|Excellent|Tel Aviv, IL"), ids.map { shown(it) })
            val gauge = host.getViewFor(ids[1]).findViewById<ImageView>(R.id.img_baqi_gauge).drawable
            // A BAQI of 86 picks the excellent gauge drawable.
            assertEquals(R.drawable.widget_baqi_gauge_5_excellent, shadowOf(gauge).createdFromResId)
        }
    }

    @Test
    fun theLocationOffIconShowsOnMyLocationWhenItCannotBeTrusted() {
        Player().use { p ->
            val ids = p.parisAndTelAviv()
            fun icons(): List<Boolean> {
                p.hostSends(ACTION_APPWIDGET_UPDATE) { putExtra(EXTRA_APPWIDGET_IDS, ids) }
                return ids.map { shown(it).endsWith("!") }
            }
            // With permissions granted, GPS on and background BAQI on, no icon shows.
            assertEquals(listOf(false, false), icons())
            locations.setProviderEnabled(GPS_PROVIDER, false)
            // The icon appears on the My location widget only, each time one condition fails: GPS
            // off, background permission denied, or background BAQI off.
            assertEquals(listOf(true, false), icons())
            locations.setProviderEnabled(GPS_PROVIDER, true)
            shadowOf(app).denyPermissions(ACCESS_BACKGROUND_LOCATION)
            assertEquals(listOf(true, false), icons())
            shadowOf(app).grantPermissions(ACCESS_BACKGROUND_LOCATION)
            p.call("set_background_baqi_enabled", hashMapOf("isOn" to false))
            assertEquals(listOf(true, false), icons())
            p.call("set_background_baqi_enabled", hashMapOf("isOn" to true))
            // Restoring every condition hides the icon again.
            assertEquals(listOf(false, false), icons())
            // A last BAQI from the day the clock started is invalid.
            AppSettings.getInstance().saveLastBaqi(BaqiSample(45, Coordinates(48.8566, 2.3522), 0L))
            assertEquals(listOf(true, false), icons())
        }
    }

    @Test
    fun tappingAWidgetOpensTheAppOnItsPlace() {
        Player().use { p ->
            val ids = addTwoWidgets()
            p.launch()
            p.call("update_widget_location", hashMapOf("id" to ids[1], "place" to tlv))
            val taps = ids.map { id ->
                host.getViewFor(id).findViewById<View>(R.id.txt_baqi_level).performClick()
                shadowOf(app).nextStartedActivity
            }
            p.controller!!.pause().stop().destroy()
            // The app is launched cold from the Tel Aviv widget's tap intent.
            p.launch(taps[1])
            assertEquals("APP_WIDGET", p.call("get_activity_launch_type"))
            assertEquals(tlv, p.call("get_launching_action_place"))
            p.controller!!.newIntent(taps[0])
            // The My location widget's intent, delivered to the running activity, carries no
            // place.
            assertEquals("0", p.call("get_launching_action_place"))
        }
    }

    @Test
    fun resetGivesEveryWidgetThePlaceAndDeletingOneClearsOnlyItsPlace() {
        Player().use { p ->
            val ids = addTwoWidgets()
            p.launch()
            p.call("on_flutter_is_ready")
            p.call("update_localized_language", "fr")
            p.call("reset_app_widget", hashMapOf("place" to tlv))
            // After update_localized_language with "fr" and the reset, the stored user language is
            // still "en".
            assertEquals("en", AppPreferences().userLanguage)
            // The reset gives every widget the same place.
            assertEquals(listOf(tlv, tlv), ids.map { p.placeOf(it) })
            assertTrue(ids.all { shown(it).startsWith("||Tel Aviv, IL") })
            p.hostSends(ACTION_APPWIDGET_DELETED) { putExtra(EXTRA_APPWIDGET_ID, ids[0]) }
            // Deleting one widget clears only its place, which then reads "0", and sends the
            // user_removed_widget event.
            assertEquals(listOf("0", tlv), ids.map { p.placeOf(it) })
            assertTrue(p.flutterCalls.contains("send_analytics_event {event_name=user_removed_widget}"))
        }
    }
}
