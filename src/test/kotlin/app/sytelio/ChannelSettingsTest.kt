/*
 * Uses Player to exercise the method-channel calls from Flutter that read or change app state.
 * These cover degree units, language and labels, alert switches, launch type and place from the
 * intent, web and share screens, toasts, settings and API keys, location permissions and their
 * results, sensor and app-state callbacks, and the missing Play services dialog. Each call returns
 * a string: "1" or "0" mostly means accepted or rejected, and "is_on" or "is_off" reports a
 * switch. Calls from the app to Flutter are recorded in player.flutterCalls, and some only go out
 * after on_flutter_is_ready.
 */
package app.sytelio

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.location.LocationManager
import android.provider.Settings
import app.sytelio.activity.WebViewerActivity
import app.sytelio.bl.LaunchType
import app.sytelio.common.AirQualityLabels
import app.sytelio.common.AppEnvironment
import app.sytelio.start.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ChannelSettingsTest {
    /**
     * Wraps a value in the single "isOn" argument that the switch calls expect, so the tests can
     * also pass values that are not Booleans.
     */
    private fun on(isOn: Any) = hashMapOf("isOn" to isOn)

    @Test
    fun degreesFollowTheDeviceUntilSetAndHoldAfterARestart() {
        Player().use { player ->
            Locale.setDefault(Locale.UK)
            player.launch()
            assertEquals("CELSIUS", player.call("get_degrees_units"))
            // Only known unit names are accepted. "KELVIN" is rejected with "0" and changes
            // nothing.
            assertEquals("0", player.call("set_degrees_units", "KELVIN"))
            assertEquals("1", player.call("set_degrees_units", "FAHRENHEIT"))
            // Closing and launching again acts like a restart. The stored FAHRENHEIT choice
            // survives it.
            player.close()
            player.launch()
            assertEquals("FAHRENHEIT", player.call("get_degrees_units"))
            // The reset reads the locale at the moment it runs. The unit stays FAHRENHEIT after
            // switching to Germany, so the reset fixes a unit instead of following later locale
            // changes.
            Locale.setDefault(Locale("en", "LR"))
            player.call("reset_degrees_presentation_to_device_default")
            Locale.setDefault(Locale.GERMANY)
            assertEquals("FAHRENHEIT", player.call("get_degrees_units"))
            // Puts back the US default, because Locale.setDefault affects the whole JVM and would
            // carry over into other tests.
            Locale.setDefault(Locale.US)
        }
    }

    @Test
    fun languageAndLabelsComeFromFlutter() {
        Player().use { player ->
            player.launch()
            assertEquals("1", player.call("update_localized_language", "de"))
            // A language given as an Int instead of a String is rejected with "0", and the German
            // setting from the line before stays in place.
            assertEquals("0", player.call("update_localized_language", 3))
            assertEquals("de", AppEnvironment.localizedResources.configuration.locales[0].language)
            player.call("update_localized_strings", hashMapOf("localizations" to hashMapOf("poor" to "schlecht")))
            assertEquals("schlecht", AirQualityLabels.translate("poor"))
            // A key with no Flutter translation falls back to the key itself.
            assertEquals("good", AirQualityLabels.translate("good"))
        }
    }

    @Test
    fun alertSwitchesAreStored() {
        Player().use { player ->
            player.launch()
            assertEquals("is_off", player.call("is_alert_notifications_enabled"))
            assertEquals("1", player.call("set_baqi_alerts_enabled", on(true)))
            // Only a Boolean isOn is accepted. The string "yes" and a missing argument both answer
            // "0" and leave the switch on.
            assertEquals("0", player.call("set_baqi_alerts_enabled", on("yes")))
            assertEquals("0", player.call("set_baqi_alerts_enabled"))
            assertEquals("is_on", player.call("is_alert_notifications_enabled"))
            player.call("set_background_baqi_enabled", on(true))
            assertEquals("is_on", player.call("is_background_baqi_enabled"))
            assertEquals("1", player.call("set_background_pollen_enabled", on(true)))
            assertEquals("is_on", player.call("is_pollen_daily_notifications_enabled"))
            // Turning the background pollen switch off does not change the BAQI background switch.
            player.call("set_background_pollen_enabled", on(false))
            assertEquals("is_on", player.call("is_background_baqi_enabled"))
            player.call("set_pollen_daily_alerts_enabled", on(true))
            assertEquals("is_on", player.call("is_pollen_daily_notifications_enabled"))
            assertEquals("1", player.call("clear_notifications_records_from_storage"))
        }
    }

    @Test
    fun launchTypeAndPlaceComeFromTheIntent() {
        Player().use { player ->
            val intent = Intent(player.app, MainActivity::class.java)
                .putExtra("LaunchTypeName", "BAQI_NOTIFICATION")
                .putExtra("CoordinatesDataType", """{"latitude":51.5,"longitude":-0.12}""")
            player.launch(intent)
            assertEquals("BAQI_NOTIFICATION", player.call("get_activity_launch_type"))
            // The launch type is held back until Flutter says it is ready, and on_flutter_is_ready
            // then sends on_launch_type_updated.
            assertFalse(player.flutterCalls.contains("on_launch_type_updated"))
            player.call("on_flutter_is_ready")
            assertTrue(player.flutterCalls.contains("on_launch_type_updated"))
            assertTrue((player.call("get_launching_action_place") as String).contains("\"latitude\":51.5"))
            player.call("reset_app_launch_type")
            assertEquals("DEFAULT", player.call("get_activity_launch_type"))

            val next = Intent(player.app, MainActivity::class.java)
                .putExtra("LaunchTypeName", LaunchType.APP_WIDGET)
                .putExtra("CoordinatesDataType", "not json")
            // A new intent to the running activity replaces the launch type without a relaunch.
            player.controller!!.newIntent(next)
            assertEquals("APP_WIDGET", player.call("get_activity_launch_type"))
            assertEquals("0", player.call("get_launching_action_place"))
        }
    }

    @Test
    fun screensAndSystemCalls() {
        Player().use { player ->
            player.launch()
            player.call("open_webview", hashMapOf("urlString" to "https://example.org/"))
            val web = shadowOf(player.app).nextStartedActivity
            assertEquals(WebViewerActivity::class.java.name, web.component!!.className)
            val viewer = Robolectric.buildActivity(WebViewerActivity::class.java, web).setup().get()
            val webView = shadowOf(viewer.findViewById<WebView>(R.id.web_view))
            assertEquals("https://example.org/", webView.lastLoadedUrl)
            // At 100% progress the viewer hides its progress bar.
            webView.webChromeClient!!.onProgressChanged(null, 100)
            assertEquals(View.GONE, viewer.findViewById<View>(R.id.progress_bar).visibility)
            val link = object : WebResourceRequest {
                override fun getUrl() = Uri.parse("https://example.org/more")
                override fun isForMainFrame() = true
                override fun isRedirect() = false
                override fun hasGesture() = true
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            }
            // Returning true means the WebView does not load the link itself. Instead the link is
            // started as an activity with that URL as its data.
            assertTrue(webView.webViewClient.shouldOverrideUrlLoading(null, link))
            assertEquals(Uri.parse("https://example.org/more"), shadowOf(player.app).nextStartedActivity.data)

            player.call("share_text", hashMapOf("subject" to "S", "body" to "B"))
            val chooser = shadowOf(player.app).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // share_text opens a chooser. The body is the EXTRA_TEXT of the intent wrapped inside
            // the chooser.
            assertEquals("B", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))

            player.call("show_toast", hashMapOf("toastMessage" to "hello", "isSticky" to true))
            assertEquals("hello", ShadowToast.getTextOfLatestToast())

            assertEquals("1", player.call("open_device_settings"))
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(player.app).nextStartedActivity.action)

            assertEquals("mapbox-placeholder-key", player.call("get_api_key", "mapbox"))
            // An unknown key name gives an empty string, while an argument that is not a String
            // gives "0".
            assertEquals("", player.call("get_api_key", "nope"))
            assertEquals("0", player.call("get_api_key", 5))
        }
    }

    @Test
    fun locationPermissionRequestAndResult() {
        Player().use { player ->
            player.launch()
            val foreground = hashMapOf("isBackgroundLocationPermission" to false)
            assertEquals("permission is NOT granted", player.call("is_location_permission_granted", foreground))
            player.call("request_location_permission", foreground)
            // Foreground requests use code 40002 and background requests use 40001.
            assertEquals(40002, shadowOf(player.activity).lastRequestedPermission.requestCode)
            val background = hashMapOf("isBackgroundLocationPermission" to true)
            player.call("request_location_permission", background)
            assertEquals(40001, shadowOf(player.activity).lastRequestedPermission.requestCode)
            // Without a foreground permission, a background request asks for fine and coarse
            // location first.
            assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), shadowOf(player.activity).lastRequestedPermission.requestedPermissions.toList())
            shadowOf(player.app).grantPermissions(ACCESS_COARSE_LOCATION)
            player.call("request_location_permission", background)
            // Once coarse location is held, the same background request asks for the background
            // permission alone.
            assertEquals(listOf(ACCESS_BACKGROUND_LOCATION), shadowOf(player.activity).lastRequestedPermission.requestedPermissions.toList())

            val all = arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION)
            shadowOf(player.app).grantPermissions(ACCESS_BACKGROUND_LOCATION)
            player.call("on_flutter_is_ready")
            // Fine location is denied (-1) while coarse and background are granted (0). This is
            // still enough to start GPS updates and report the permission as granted.
            player.activity!!.onRequestPermissionsResult(40001, all, intArrayOf(-1, 0, 0))
            player.settle()
            assertTrue(player.flutterCalls.contains("did_change_location_authorization"))
            val locationManager = player.app.getSystemService(LocationManager::class.java)
            assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isNotEmpty())
            assertEquals("permission is granted", player.call("is_location_permission_granted", background))
        }
    }

    @Test
    fun sensorToggleAndAppStateReachFlutter() {
        Player().use { player ->
            player.launch()
            player.call("on_flutter_is_ready")
            player.app.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
            player.settle()
            // Before init_data_by_consent, a change of provider is not passed on to Flutter.
            assertFalse(player.flutterCalls.contains("location_sensor_toggled"))
            assertEquals("is_on", player.call("is_location_sensor_enabled"))
            player.call("init_data_by_consent")
            player.app.sendBroadcast(Intent(LocationManager.PROVIDERS_CHANGED_ACTION))
            player.settle()
            assertTrue(player.flutterCalls.contains("location_sensor_toggled"))
            player.background()
            player.foreground()
            val states = player.flutterCalls.filter { it.startsWith("application_entered") }
            // Flutter sees every state change in order, starting with the foreground entry at
            // launch.
            assertEquals(listOf("application_entered_foreground", "application_entered_background", "application_entered_foreground"), states)
        }
    }

    @Test
    fun withoutPlayServicesMainActivityShowsTheErrorAndFinishes() {
        // Without Play services, MainActivity shows an error dialog and finishes once it is
        // dismissed.
        Player(playServices = false).use { player ->
            player.launch()
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.isShowing)
            dialog.dismiss()
            player.settle()
            assertTrue(player.activity!!.isFinishing)
        }
    }
}
