/*
 * Drives the app through Player to check the background air-quality path from start to end. A
 * location arrives from Flutter, a location broadcast, the alert worker or a permission grant. The
 * app then fetches a BAQI value from the test server, stores it as the last BAQI and, when both
 * alert switches are on and the app is in the background, posts one notification and records it as
 * the last alert. The tests also cover place lookup and reverse-geocode replies, the geocoder
 * shadow, API failures and permission errors. Several steps are asynchronous, so each trigger is
 * followed by p.wait before anything is asserted.
 */
package app.location

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Notification.EXTRA_TEXT
import android.app.Notification.EXTRA_TITLE
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import app.sytelio.api.BaqiApiClient
import androidx.work.WorkManager
import app.sytelio.location.LocationUpdatesBroadcastReceiver
import app.sytelio.service.BaqiAlertWorker
import app.sytelio.settings.AppSettings
import app.sytelio.start.Player
import com.google.android.gms.location.LocationResult
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.Locale

/** Stands in for the device's geocoding backend, which Robolectric's Geocoder lacks. */
@Implements(Geocoder::class)
class OneAddressGeocoder {
    /**
     * isPresent must report true, or the app would treat geocoding as unavailable and never call
     * getFromLocation.
     */
    companion object {
        @JvmStatic @Implementation fun isPresent() = true
    }

    /**
     * Ignores the coordinates and maxResults and always returns the same single address. This
     * makes the reverse-geocode reply predictable.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int) = listOf(
        Address(Locale.UK).apply { setAddressLine(0, "10 Downing St"); locality = "London"; countryName = "United Kingdom" })
}

@RunWith(RobolectricTestRunner::class)
class BaqiLocationJobsTest {
    /**
     * Foreground and background location together. Granting all three lets both the worker and the
     * permission-result path start location work.
     */
    private val permissions = arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION)
    /**
     * A getter, so every access reads the stored value again from AppSettings instead of keeping
     * the value from the first read.
     */
    private val lastBaqi get() = AppSettings.getInstance().getLastBaqi()

    /**
     * A fix from the "gps" provider. The time defaults to now, so a caller can pass an older time
     * to make a fix stale.
     */
    private fun fix(lat: Double, lon: Double, time: Long = System.currentTimeMillis()) =
        Location("gps").also { it.latitude = lat; it.longitude = lon; it.time = time }

    /**
     * Has the same nested shape as the arguments Flutter sends to update_location. The flag marks
     * the place as the device's own location.
     */
    private fun place(lat: Double, lon: Double) =
        hashMapOf("location" to hashMapOf("latitude" to lat, "longitude" to lon, "isCurrentDeviceLocation" to true))

    /**
     * Turns on both switches, which the alert tests here need before a background fetch can post a
     * notification.
     */
    private fun Player.alertsOn() {
        call("set_baqi_alerts_enabled", hashMapOf("isOn" to true))
        call("set_background_baqi_enabled", hashMapOf("isOn" to true))
    }

    /**
     * Renders each posted notification as "title | text", so that a single string comparison
     * checks both parts.
     */
    private fun Player.shown() = notifications().map { "${it.extras.getCharSequence(EXTRA_TITLE)} | ${it.extras.getCharSequence(EXTRA_TEXT)}" }

    /**
     * The Robolectric shadow of the system LocationManager, used to simulate fixes and inspect
     * location requests.
     */
    private fun Player.locations() = shadowOf(app.getSystemService(LocationManager::class.java))

    @Test
    fun updateLocationFromFlutterSavesTheBaqiAndAlertsInBackground() {
        Player().use { p ->
            p.launch().alertsOn()
            p.background()
            // A reply of "1" means the call was accepted. The fetch and the notification happen
            // later, so the test waits before asserting.
            assertEquals("1", p.call("update_location", place(28.6315, 77.2167)))
            p.wait(0.5)
            assertEquals(listOf(9, 28.6315, 77.2167), lastBaqi!!.let { listOf(it.baqi, it.location.latitude, it.location.longitude) })
            assertEquals(listOf("Air quality around you | Air quality is poor (9) \uD83D\uDE27"), p.shown())
            assertEquals(9, AppSettings.getInstance().lastBaqiAlert!!.baqi)
        }
    }

    @Test
    fun receiverTakesTheNewestFixOfABatchAndDropsOlderFixes() {
        Player().use { p ->
            p.launch()
            val now = System.currentTimeMillis()
            fun deliver(vararg fixes: Location) {
                p.app.sendBroadcast(Intent(p.app, LocationUpdatesBroadcastReceiver::class.java)
                    .setAction("app.sytelio.service.action.PROCESS_UPDATES")
                    .putParcelableArrayListExtra(LocationResult.EXTRA_LOCATIONS, arrayListOf(*fixes)))
                p.wait(0.5)
            }
            // Within a batch the Paris fix (time now) is newer than the London fix (now - 1). So
            // Paris is used, and Paris gives 45 from the test server.
            deliver(fix(48.8566, 2.3522, now), fix(51.5007, -0.1246, now - 1))
            assertEquals(45, lastBaqi!!.baqi)
            // A fix older than the one already handled is dropped, so the stored value stays 45
            // and no fetch happens for London.
            deliver(fix(51.5007, -0.1246, now - 1))
            assertEquals(45, lastBaqi!!.baqi)
            // Alerts were never enabled in this test, so nothing is posted even though a value was
            // saved.
            assertTrue(p.shown().isEmpty())
        }
    }

    @Test
    fun workerFetchesTheDeviceLocationWhenTheNetworkComes() {
        // With the network off, the alert worker cannot run yet. Connecting the network later is
        // what lets it run.
        Player(online = false).use { p ->
            p.launch().alertsOn()
            shadowOf(p.app).grantPermissions(*permissions)
            p.locations().simulateLocation(fix(48.8566, 2.3522))
            p.background()
            p.wait(0.5)
            // "0" means the worker has never recorded a run.
            assertEquals("0", p.call("get_last_alert_job_service_timestamp_run"))
            p.connectNetwork()
            // This gives WorkManager time to notice the network, run the worker, fetch the device
            // location and post the alert.
            p.wait(1.5)
            assertNotEquals("0", p.call("get_last_alert_job_service_timestamp_run"))
            assertEquals(45, lastBaqi!!.baqi)
            assertEquals(listOf("Air quality around you | Air quality is moderate (45) \uD83D\uDE27"), p.shown())
        }
    }

    @Test
    fun aNewProcessKeepsTheScheduledAlertWork() {
        Player().use { p ->
            val workManager = WorkManager.getInstance(p.app)
            fun work() = workManager.getWorkInfosForUniqueWork(BaqiAlertWorker.logTag).get().map { it.id }
            val scheduled = work()
            // Calling onCreate again acts like a fresh process start. The same work IDs afterwards
            // show that startup keeps the existing unique work instead of replacing it.
            p.app.onCreate()
            assertEquals(scheduled, work())
        }
    }

    @Test
    fun grantingBackgroundLocationStartsUpdatesThatReachTheReceiver() {
        Player().use { p ->
            p.launch()
            assertEquals("1", p.call("request_location_permission", hashMapOf("isBackgroundLocationPermission" to true)))
            shadowOf(p.app).grantPermissions(*permissions)
            // 40001 is the request code the activity uses for the background permission request,
            // as ChannelSettingsTest confirms. IntArray(3) is all zeros, meaning every permission
            // was granted.
            p.activity!!.onRequestPermissionsResult(40001, permissions, IntArray(3))
            // 300,000 ms means a GPS update request every 5 minutes.
            assertEquals(300_000L, p.locations().getLocationRequests(LocationManager.GPS_PROVIDER).single().intervalMillis)
            p.locations().simulateLocation(fix(40.7128, -74.006))
            p.wait(0.5)
            assertEquals(61, lastBaqi!!.baqi)
        }
    }

    @Test
    fun mockAlertAnswersAtOnceAndShowsTenSecondsLater() {
        Player().use { p ->
            p.launch().alertsOn()
            p.background()
            // The call answers "0" at once, and no notification exists until the 10-second delay
            // has passed.
            assertEquals("0", p.call("display_mock_aq_notification"))
            assertTrue(p.shown().isEmpty())
            p.wait(10.5)
            assertEquals(listOf("Air quality around you | Air quality has worsened. It is now poor (10) \uD83D\uDE27"), p.shown())
            // The mock notification is not stored as the last alert, so it cannot affect the
            // hourly limit for real alerts.
            assertNull(AppSettings.getInstance().lastBaqiAlert)
        }
    }

    @Test
    fun placeDetailsAndReverseGeocodeReplyOnce() {
        // Player writes every call and reply to this stream. The test then reads the reply lines
        // back from it.
        val out = ByteArrayOutputStream()
        Player(PrintStream(out)).use { p ->
            p.launch()
            val paris = JSONObject(p.call("fetch_place_location", hashMapOf("placeId" to "ChIJStandInParis00000002")) as String)
            assertEquals(48.8566, paris.getJSONObject("geometry").getDouble("latitude"), 0.0)
            assertEquals("France", paris.getJSONArray("address_components").getJSONObject(2).getString("long_name"))
            p.call("fetch_place_location", hashMapOf("placeId" to "unknown"))
            p.call("reverse_geocode", hashMapOf("latitude" to 51.123456, "longitude" to -0.123456))
            p.call("reverse_geocode", hashMapOf("latitude" to 51, "longitude" to 0))
        }
        // Reply lines begin with "< " and the method name. Only the place and reverse-geocode
        // replies are kept.
        val replies = out.toString().lines().filter { it.startsWith("< fetch") || it.startsWith("< reverse") }
        // The first reply (Paris) was checked directly, so it is dropped. An unknown place gives
        // "{}". Without a geocoder, the reverse geocode answers coordinates rounded to 5 decimals
        // and two empty fields. Integer arguments give "0".
        assertEquals(listOf("{}", "[\"51.12346,-0.12346\",\"\",\"\"]", "0"), replies.drop(1).map { it.substringAfter(": ") })
        // Four calls and four replies, which shows that each call is answered exactly once.
        assertEquals(4, replies.size)
    }

    @Test
    @Config(shadows = [OneAddressGeocoder::class])
    fun reverseGeocodeAnswersTheGeocodersAddress() {
        Player().use { p ->
            p.launch()
            // The reply lists the address line, locality and country name of the one address the
            // shadow returns.
            assertEquals("[\"10 Downing St\",\"London\",\"United Kingdom\"]",
                p.call("reverse_geocode", hashMapOf("latitude" to 51.5034, "longitude" to -0.1276)))
        }
    }

    @Test
    fun aFailingOrUnreachableApiSavesNothing() {
        Player().use { p ->
            p.launch().alertsOn()
            p.background()
            val url = p.server.url
            // This is global state. A path that does not exist makes the first fetch fail. The
            // server is then stopped so that the second fetch cannot connect, and the URL is put
            // back afterwards.
            BaqiApiClient.baseUrl = "$url/missing"
            p.call("update_location", place(28.6315, 77.2167))
            p.wait(0.5)
            p.server.stop()
            BaqiApiClient.baseUrl = url
            p.call("update_location", place(48.8566, 2.3522))
            p.wait(0.5)
            // Neither failure stored a value or posted a notification.
            assertNull(lastBaqi)
            assertTrue(p.shown().isEmpty())
        }
    }

    @Test
    fun fetchLocationReportsMissingPermissionForTheAppsState() {
        Player().use { p ->
            val errors = ArrayList<String>()
            val listener = object : LocationFetchListener {
                override fun onLocationFetched(location: Location) = Unit
                override fun onError(error: String) { errors.add(error) }
            }
            p.launch()
            // No location permission has been granted yet, so the first fetch reports an error.
            LocationHelper.instance.fetchLocation(listener)
            // Only the foreground permissions are granted. Once the app is in the background, the
            // second fetch still gets the same error, because the background permission is
            // missing.
            shadowOf(p.app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
            p.background()
            LocationHelper.instance.fetchLocation(listener)
            assertEquals(listOf("The user blocked permissions", "The user blocked permissions"), errors)
        }
    }
}
