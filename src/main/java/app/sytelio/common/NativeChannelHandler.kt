/*
 * Answers the Flutter method channel "main.sytelio/native_channel" for the Android side, and can
 * also call methods in the other direction. The secondary constructor creates the channel and
 * routes every incoming call to onMethodCall, which switches on the method name and turns each
 * argument map into calls on settings, widget, location, notification and bridge objects. Most
 * branches return a string code that is sent back at the end. Branches that reply from an async
 * callback return null so no second reply is sent. dispose clears the channel and bridge
 * references, and onMethodCall and invokeFlutterMethod then return without doing anything.
 */
package app.sytelio.common

import alerts.AlertSettings
import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import app.sytelio.MainActivity
import app.sytelio.application.BrzApplication
import app.sytelio.bl.BrzPlace
import app.sytelio.bl.Coordinates
import app.sytelio.bl.LaunchType
import app.sytelio.dl.BaqiSample
import app.sytelio.service.BaqiAlertWorker
import app.sytelio.widget.BaqiMonitorWidgetProvider
import app.sytelio.eventbus.DefaultEventBus
import app.sytelio.eventbus.EventBus
import app.sytelio.events.BackgroundWakeupEvent
import app.sytelio.events.BackgroundWakeupEventType
import com.google.gson.Gson
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Timer
import java.util.TimerTask
import kotlin.random.Random
import notifications.PollenMessage
import app.location.LocationHelper
import alerts.NotificationsManager
import app.sytelio.settings.ApiKey
import app.sytelio.settings.AppPreferences
import app.sytelio.settings.AppSettings
import app.sytelio.settings.PlaceStore
import app.sytelio.settings.TemperatureUnit

/**
 * Built through the no-argument primary constructor alone, bridgeHandler stays null, so every
 * incoming call returns without a reply and invokeFlutterMethod does nothing.
 */
class NativeChannelHandler() : MethodChannel.MethodCallHandler {
    private val tag = NativeChannelHandler::class.simpleName.toString()
    /**
     * Must match the channel name used on the Flutter side, otherwise calls in either direction
     * never arrive.
     */
    private val channelName = "main.sytelio/native_channel"

    /**
     * Only the update_location branch posts to this bus, to signal that a location was received.
     */
    private var eventBus: EventBus = DefaultEventBus()
    /**
     * Null before construction with a messenger and after dispose. Both call entry points check it
     * first and stop early while it is null.
     */
    private var bridgeHandler: AppActions? = null
    /**
     * Kept so invokeFlutterMethod can call into Flutter and dispose can detach the handler.
     */
    private var methodChannel: MethodChannel? = null

    constructor(
        binaryMessenger: BinaryMessenger,
        flutterBridgeHandler: AppActions,
    ) : this() {
        // Assigned before the channel is created, so the handler installed below finds the bridge
        // set when the first call arrives.
        bridgeHandler = flutterBridgeHandler

        // apply returns the channel itself, so methodChannel holds the same instance whose handler
        // was just set.
        methodChannel = MethodChannel(binaryMessenger, channelName).apply {
            setMethodCallHandler { call, result ->
                onMethodCall(call, result)
            }
        }
    }

    /**
     * Reads the "place" entry as a JSON string. A missing entry, a non-string value or a parse
     * failure gives null, and a parse failure is also logged.
     */
    private fun parsePlace(args: HashMap<*, *>): BrzPlace? {
        var place: BrzPlace? = null
        if (args["place"] != null && args["place"] is String) {
            try {
                place = BrzPlace.fromJson(args["place"] as String)
            } catch (e: Throwable) {
                // The log message names update_widget_location, but reset_app_widget reaches this
                // method through resetWidget as well.
                Logger.shared.logException(tag, "Error parsing update_widget_location BrzPlace", e)
            }
        }
        return place
    }

    /**
     * Upper value of the mock alert score. The mock switches between this value and this value
     * minus 90.
     */
    private val maxScore = 100
    /**
     * Shared between runs of the mock timer, so each run uses the value left by the one before.
     */
    private var currentScore = maxScore

    /**
     * Shows a test air quality alert about ten seconds after the call, on a timer thread of its
     * own.
     */
    private fun scheduleMockAqNotification() {
        // Passing false makes the timer thread a non-daemon thread. Each call creates a new Timer
        // and schedules a single run after 10000 ms.
        Timer("display_mock_aq_notification", false).schedule(object : TimerTask() {
            override fun run() {
                val coordinates = Coordinates(latitude = 51.5072, longitude = 0.1276)
                // One hour plus 10 ms before now, so the stored last alert is dated just over an
                // hour ago.
                val baqiAlertDate = System.currentTimeMillis() - 3_600_000L - 10

                // The saved sample uses the score from before the switch below. The first run
                // saves 100 and then shows 10, the next run saves 10 and then shows 100.
                AppSettings.getInstance().saveLastBaqiAlert(
                    BaqiSample(
                        baqi = currentScore,
                        location = coordinates,
                        timestamp = baqiAlertDate,
                    ),
                )

                // Toggles the score: 100 becomes 100 - 90 = 10, and any other value becomes 100.
                currentScore = if (currentScore == maxScore) maxScore - 90 else maxScore

                NotificationsManager.instance
                    .showBaqiAlert(BaqiSample(baqi = currentScore, location = coordinates))

                // Clears the stored alert data again once the alert has been shown.
                AppSettings.getInstance().clearBaqi()
            }
        }, 10000)
    }

    /**
     * Shows a test pollen notification about ten seconds after the call. It shows nothing if daily
     * pollen notifications are disabled.
     */
    private fun scheduleMockPollenNotification() {
        Timer("display_mock_pollen_notification", false).schedule(object : TimerTask() {
            override fun run() {
                // Checked when the timer fires, not at scheduling time, so a setting changed
                // within the ten seconds still applies.
                if (AlertSettings.isPollenDailyNotificationsEnabled()) {
                    val notifications = PollenMessage()
                    // Stores a new message id with a random number from 0 up to 899,999,999 before
                    // the notification is shown.
                    AppPreferences().setLastPollenMessageId("scheduled_notification_id ${Random.nextInt(900_000_000)}")
                    notifications.showNotification()
                } else {
                    Log.d(
                        tag,
                        "Will not schedule mock pollen forecast notification because user did not approve these notifications",
                    )
                }
            }
        }, 10000)
    }

    /**
     * Same flow as handleToggleCall, with the toggle fixed to the background BAQI setting. It
     * returns "1" after storing a Boolean isOn.
     */
    private fun applyIsOnSetting(call: MethodCall): String = call.arguments?.let {
        if (it is HashMap<*, *>) {
            (it["isOn"] as? Boolean)?.run {
                // `this` is the isOn Boolean inside run. The setting is written only when the
                // value really is a Boolean.
                AlertSettings.setBackgroundBaqiEnabled(this)
                "1"
            }
        } else {
            "0"
        }
    } ?: run {
        // Reached when the arguments are null, and also when isOn is missing or not a Boolean,
        // because the inner run then yields null.
        Logger.shared.logError(tag, "Missing call arguments in ${call.method}!")
        "0"
    }

    /**
     * Shared handler for Flutter `set_*_alerts_enabled` method calls: parses the `isOn` bool
     * from the call arguments, forwards it to [toggle], and returns "1". Returns "0" when the
     * arguments are absent or malformed.
     */
    private fun handleToggleCall(call: MethodCall, toggle: (Boolean) -> Unit): String =
        call.arguments?.let {
            // A non-map argument returns "0" straight away without logging. A map without a
            // Boolean isOn falls through to the logging branch below.
            if (it is HashMap<*, *>) {
                (it["isOn"] as? Boolean)?.run {
                    toggle(this)
                    "1"
                }
            } else {
                "0"
            }
        } ?: run {
            Logger.shared.logError(tag, "Missing call arguments in ${call.method}!")
            "0"
        }

    /**
     * Stores the same place, possibly null, for every widget id of BaqiMonitorWidgetProvider. It
     * then refreshes the widgets and confirms the widget configuration.
     */
    private fun resetWidget(map: HashMap<*, *>) {
        // Writing a null place is allowed: with no usable "place" entry, every widget id is stored
        // with null.
        updateWidgetPlace(place = parsePlace(map))
        LocationHelper.instance.updateWidgets()
        bridgeHandler?.confirmWidgetConfiguration()
    }

    /**
     * Applies one place to all ids the widget manager reports for BaqiMonitorWidgetProvider. With
     * no widgets placed, nothing is saved.
     */
    private fun updateWidgetPlace(place: BrzPlace?) {
        val context = BrzApplication.shared.applicationContext
        val widgetManager = AppWidgetManager.getInstance(context)
        widgetManager
            .getAppWidgetIds(ComponentName(context, BaqiMonitorWidgetProvider::class.java))
            .forEach { id -> PlaceStore.savePlace(id, place) }
    }

    /**
     * Calls a Dart method on the channel. With a handler, the reply is delivered to it. Without
     * one, the call is sent and any reply is ignored.
     */
    fun invokeFlutterMethod(name: String, data: Any?, handler: MethodResult?) {
        // After dispose, or when the handler was built without a bridge, no call is sent.
        if (bridgeHandler == null) return

        val channel = methodChannel
        // A null channel makes the safe call below do nothing. A null handler selects the variant
        // without a callback.
        if (handler == null || channel == null) {
            channel?.invokeMethod(name, data)
            return
        }

        channel.invokeMethod(name, data, handler)
    }

    /**
     * The handler is taken off the channel and the references are dropped. Later calls into
     * onMethodCall or invokeFlutterMethod return early.
     */
    fun dispose() {
        // Detaching the handler first stops the channel from delivering further calls to this
        // object.
        methodChannel?.setMethodCallHandler(null)
        bridgeHandler = null
        methodChannel = null
    }

    /**
     * Result handler for the simulator notice sent on on_flutter_is_ready. It ignores whatever
     * Flutter returns.
     */
    private class IsRunningOnSimulatorCall : MethodResult("is_running_on_simulator") {
        override fun handleResult(result: Any?) {}
    }

    /**
     * Each branch yields the reply value. A non-null value is sent as the success result at the
     * end, and a null value means a callback replies later or no reply is sent.
     */
    @Suppress("CyclomaticComplexMethod")
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Returns without replying to the call at all, so the Dart side gets no result from this
        // handler.
        if (bridgeHandler == null) {
            return
        }

        // A branch that calls result.success itself must yield null here, otherwise the final
        // check would reply a second time.
        val out: Any? =
            when (call.method) {
                "get_degrees_units" -> AppSettings.getInstance().getDegreesUnits().name
                "is_location_permission_granted" -> {
                    // The flag picks the background or the foreground permission check. A missing
                    // flag yields "0", and a reply is the text "permission is granted" or
                    // "permission is NOT granted", not a bool.
                    call.arguments?.let {
                        if (it is HashMap<*, *>) {
                            (it["isBackgroundLocationPermission"] as? Boolean)?.run {
                                if (this) LocationHelper.instance.hasBackgroundLocationPermission() else LocationHelper.instance.hasForegroundLocationPermission()
                            }?.run {
                                if (this) "permission is granted" else "permission is NOT granted"
                            } ?: "0"
                        } else {
                            "0"
                        }
                    } ?: run {
                        Logger.shared.logError(tag, "Missing call arguments in ${call.method}!")
                        "0"
                    }
                }
                "update_widget_location" -> {
                    call.arguments?.let {
                        if (it is HashMap<*, *>) {
                            // A cast failure, from a missing entry or a non-Int value, is logged
                            // and the place is then saved under id 0.
                            val id = try {
                                it["id"] as Int
                            } catch (e: Throwable) {
                                Logger.shared.logException(
                                    tag,
                                    "Error parsing update_widget_location id",
                                    e,
                                )
                                0
                            }
                            val place = parsePlace(args = it)
                            // The parsed place may be null, in which case null is stored for this
                            // id.
                            PlaceStore.savePlace(id, place = place)
                            // The widgets are refreshed after the store, so they render the new
                            // place. The bridge is then told the configuration is done.
                            LocationHelper.instance.updateWidgets()
                            bridgeHandler?.confirmWidgetConfiguration()
                            "1"
                        } else {
                            "0"
                        }
                    } ?: run {
                        "0"
                    }
                }
                "get_application_widget_place" -> {
                    call.arguments?.let {
                        if (it is HashMap<*, *>) {
                            // A failed id read falls back to id 0, so the place stored under 0 is
                            // returned.
                            val id = try {
                                it["id"] as Int
                            } catch (e: Throwable) {
                                Logger.shared.logException(tag, "Error parsing get_widget_location id", e)
                                0
                            }
                            // A stored place is returned as JSON. With none stored the value is
                            // null and the final check sends no reply.
                            PlaceStore.getPlace(id)?.toJson()
                        } else {
                            "0"
                        }
                    } ?: run {
                        "0"
                    }
                }
                "get_currently_edited_widget_id" -> bridgeHandler?.currentlyEditedWidgetId
                "update_localized_strings" -> {
                    // Replies "1" whenever arguments exist, including when they are not a map or
                    // have no localizations map.
                    call.arguments?.let {
                        if (it is HashMap<*, *>) {
                            (it["localizations"] as? HashMap<*, *>)?.run {
                                AirQualityLabels.setTranslations(this)
                            }

                            // Logs the raw localizations entry even when it was not a map and was
                            // not applied.
                            Logger.shared.logDebug(tag, "${it["localizations"]}")
                        }

                        "1"
                    } ?: run {
                        Logger.shared.logError(tag, "Missing call arguments in ${call.method}!")
                        "0"
                    }
                }
                "update_location" -> {
                    call.arguments?.let {
                        if (it is HashMap<*, *>) {
                            (it["location"] as? HashMap<*, *>)?.run {
                                // Values are read through toString, so both numbers and numeric
                                // strings are accepted.
                                val latitude = this["latitude"]?.toString()?.toDouble()
                                val longitude = this["longitude"]?.toString()?.toDouble()

                                // The lambda receives the parsed coordinates as lat and lon.
                                whenBothNonNull(latitude, longitude) { lat, lon ->
                                    eventBus.post(event = BackgroundWakeupEvent(type = BackgroundWakeupEventType.LOCATION_UPDATED))
                                    // Compared with true, so a missing or non-Boolean flag counts
                                    // as false.
                                    if (this["isCurrentDeviceLocation"] == true) {
                                        // "flutter" is the provider name stored in the Location,
                                        // and the time is set to now.
                                        val l = Location("flutter").apply {
                                            this.latitude = lat
                                            this.longitude = lon
                                            time = System.currentTimeMillis()
                                        }

                                        LocationHelper.instance.handleLocationUpdate(locations = listOf(l))
                                    }
                                }
                            }
                        }

                        "1"
                    } ?: run {
                        Logger.shared.logError(tag, "Missing call arguments in ${call.method}!")
                        "0"
                    }
                }
                "set_degrees_units" -> {
                    try {
                        // A null argument throws here. Like an unknown unit name, it lands in the
                        // catch below and yields "0".
                        val value = call.arguments!!

                        // valueOf needs the exact name of a TemperatureUnit constant. Any other
                        // text throws and is caught.
                        AppSettings.getInstance()
                            .saveDegreesUnits(TemperatureUnit.valueOf(value.toString()))

                        "1"
                    } catch (t: Throwable) {
                        Logger.shared.logException(
                            tag,
                            "NativeBridge error processing ${call.method} method call",
                            t,
                        )
                        "0"
                    }
                }
                "is_background_baqi_enabled" -> {
                    // Replies with the strings "is_on" or "is_off", as the other status queries
                    // below also do.
                    if (AlertSettings.isBackgroundBaqiEnabled()) "is_on" else "is_off"
                }
                "set_background_baqi_enabled" -> {
                    applyIsOnSetting(call)
                }
                "set_background_pollen_enabled" -> {
                    // Sets the same daily pollen setting as set_pollen_daily_alerts_enabled
                    // further down.
                    handleToggleCall(call) { AlertSettings.setPollenDailyAlertsEnabled(BrzApplication.context, it) }
                }
                "get_last_alert_job_service_timestamp_run" -> {
                    // Replies with the last worker run as whole-number text, or "0" when none is
                    // recorded.
                    BaqiAlertWorker.lastCall?.toLong()?.toString() ?: "0"
                }
                "reset_degrees_presentation_to_device_default" -> {
                    // The default comes from the same settings instance and is written back as the
                    // saved unit.
                    AppSettings
                        .getInstance()
                        .let { it.saveDegreesUnits(it.defaultDegreesUnits()) }

                    "1"
                }
                "get_activity_launch_type" -> (
                    bridgeHandler?.getLaunchType()
                        ?: LaunchType.DEFAULT
                    ).toString()
                "get_launching_action_place" -> {
                    // Falls back to "0" when no launching action place is present.
                    bridgeHandler?.launchingActionPlace ?: "0"
                }
                "open_webview" -> {
                    call.arguments?.let {
                        // Replies "1" for any non-null argument. Only a map argument opens a web
                        // view.
                        Logger.shared.logAnonymous("Opening web view with URL: $it")

                        if (it is HashMap<*, *>) {
                            // The string template turns a missing urlString into the text "null",
                            // which is opened as the URL.
                            val url = "${it["urlString"]}"
                            bridgeHandler?.openWebView(url)
                        }

                        "1"
                    } ?: run {
                        Logger.shared.logError(tag, "Missing call arguments in ${call.method}!")
                        "0"
                    }
                }
                "show_toast" -> {
                    call.arguments?.let {
                        Logger.shared.logAnonymous("Showing toast a message, arguments: $it")

                        if (it is HashMap<*, *>) {
                            // A missing message gives a null text, which is still passed to the
                            // dialog or toast.
                            val toastMessage = it["toastMessage"]?.toString()
                            // Only a Boolean true counts as sticky. A missing or non-Boolean value
                            // means false.
                            val isSticky: Boolean = (it["isSticky"] as? Boolean) == true

                            // Sticky messages appear as a dialog titled "debug" only outside
                            // production. In production they are shown as an ordinary short toast.
                            if (isSticky && !AppEnvironment.isProduction) {
                                // When no MainActivity instance is held, nothing is shown at all
                                // and the reply is still "1".
                                MainActivity.instance?.get()?.let { activity ->
                                    AlertDialog.Builder(activity) // This will be checked for debug reasons only.
                                        .setTitle("debug")
                                        .setMessage(toastMessage)
                                        .show()
                                }
                            } else {
                                Toast.makeText(BrzApplication.shared, toastMessage, Toast.LENGTH_SHORT).show()
                            }
                        }

                        "1"
                    } ?: run {
                        Logger.shared.logError(tag, "Missing call arguments in ${call.method}!")
                        "0"
                    }
                }
                "share_text" -> {
                    call.arguments?.let {
                        Logger.shared.logAnonymous("Sharing text, arguments: $it")

                        if (it is HashMap<*, *>) {
                            // Values are converted with toString, so non-string values are shared
                            // as their text.
                            val subject = it["subject"]?.toString()
                            val messageBody = it["body"]?.toString()

                            // Both subject and body are required. Otherwise nothing is shared, and
                            // the reply is still "1".
                            if (messageBody != null && subject != null) {
                                bridgeHandler?.share(subject = subject, body = messageBody)
                            }
                        }

                        "1"
                    } ?: run {
                        Logger.shared.logError(tag, "Missing call arguments in ${call.method}!")
                        "0"
                    }
                }
                "open_device_settings" -> {
                    // Logged every time before the settings screen is opened.
                    Logger.shared.logDebugFrom(
                        this,
                        "There's no good reason to go to device setting in Android, needed only in iOS",
                    )

                    // Opens this app's details screen in system settings. It replies "1" only when
                    // a current activity exists, and "0" when there is none.
                    BrzApplication
                        .sharedOrNull
                        ?.currentActivity
                        ?.apply {
                            Intent()
                                .apply {
                                    action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                    // Builds the package URI from this app's package name, so the
                                    // screen shown is this app's own page.
                                    data = Uri.fromParts("package", packageName, null)
                                }.also { startActivity(it) }
                        }
                        ?.let { "1" }
                        ?: "0"
                }
                "request_location_permission" -> {
                    call.arguments?.let {
                        if (it is HashMap<*, *>) {
                            (it["isBackgroundLocationPermission"] as? Boolean)?.run {
                                // With the flag true, requestLocationPermissions is called,
                                // otherwise requestForegroundPermissions. With no current activity
                                // the chain yields null, and the outer fallback logs and replies
                                // "0".
                                BrzApplication
                                    .sharedOrNull
                                    ?.currentActivity
                                    ?.apply {
                                        if (this@run) {
                                            LocationHelper.instance.requestLocationPermissions(this)
                                        } else {
                                            LocationHelper.instance.requestForegroundPermissions(this)
                                        }
                                    }
                            }
                                ?.let { "1" }
                        } else {
                            "0"
                        }
                    } ?: run {
                        Logger.shared.logError(tag, "Missing call arguments in ${call.method}!")
                        "0"
                    }
                }
                "init_data_by_consent" -> {
                    // Replies "1" even when the bridge is null.
                    bridgeHandler?.initDataByConsent()
                    "1"
                }
                "set_pollen_daily_alerts_enabled" -> {
                    handleToggleCall(call) { AlertSettings.setPollenDailyAlertsEnabled(BrzApplication.context, it) }
                }
                "set_baqi_alerts_enabled" -> {
                    // Uses the shared toggle parser, so a missing or non-Boolean isOn is logged
                    // and replies "0".
                    handleToggleCall(call) { AlertSettings.setBaqiAlertsEnabled(it) }
                }
                "fetch_place_location" -> {
                    call.arguments?.let {
                        if (it is HashMap<*, *>) {
                            // A missing or non-string placeId replies "0" at once, without calling
                            // the location helper.
                            val id = it["placeId"] as? String
                            if (id != null) {
                                // The callback replies with the details object's toString text, or
                                // "{}" when the lookup returns null.
                                LocationHelper.instance.fetchPlaceDetails(placeId = id) { obj ->
                                    obj?.run {
                                        result.success(this.toString())
                                    }
                                        ?: run {
                                            result.success("{}")
                                        }
                                }

                                // With arguments present, the outer fallback below also yields
                                // null, so only the callback replies.
                                null // we are handling the result in our own callback above
                            } else {
                                "0"
                            }
                        } else {
                            "0"
                        }
                    } ?: run { if (call.arguments == null) "0" else null }
                }
                "get_env" -> Environment.resolve().toString()
                "is_pollen_daily_notifications_enabled" -> {
                    if (AlertSettings.isPollenDailyNotificationsEnabled()) "is_on" else "is_off"
                }
                "is_location_sensor_enabled" -> {
                    if (LocationHelper.instance.isGpsSensorEnabled()) "is_on" else "is_off"
                }
                "is_alert_notifications_enabled" -> {
                    if (AlertSettings.isAlertNotificationsEnabled()) "is_on" else "is_off"
                }
                "clear_notifications_records_from_storage" -> {
                    AppSettings.getInstance().clearBaqi()
                    "1"
                }
                "on_flutter_is_ready" -> {
                    // In debug builds, Flutter is told it runs on a simulator before the bridge's
                    // ready callback is invoked.
                    if (AppEnvironment.isDebugBuild) {
                        invokeFlutterMethod(
                            "is_running_on_simulator",
                            mapOf("isRunningOnSimulator" to true),
                            IsRunningOnSimulatorCall(),
                        )
                    }

                    // Runs for every build type, after the optional simulator notice has been
                    // sent.
                    bridgeHandler?.onFlutterReady()

                    "1"
                }
                "is_widget_added" -> BaqiMonitorWidgetProvider.isWidgetEnabled()
                "did_user_add_widget" -> BaqiMonitorWidgetProvider.consumeWidgetAddedFlag()
                "did_user_remove_widget" -> BaqiMonitorWidgetProvider.consumeWidgetRemovedFlag()
                "display_mock_aq_notification" -> {
                    scheduleMockAqNotification()
                    "0"
                }
                "display_mock_pollen_notification" -> {
                    scheduleMockPollenNotification()
                    "0"
                }
                "reset_app_widget" -> {
                    // All preferences are cleared before the widget is reset, whatever the
                    // arguments hold. The reply is "0" even when the reset ran.
                    AppPreferences().clearAll()

                    // A non-map or null argument skips the widget reset, but the preferences have
                    // already been cleared.
                    call.arguments?.let {
                        if (it is HashMap<*, *>) {
                            resetWidget(it)
                        }
                    }

                    "0"
                }
                "reverse_geocode" -> {
                    call.arguments?.let {
                        if (it is HashMap<*, *>) {
                            // Coordinates must arrive as Double values. An Int such as 51 fails
                            // the safe cast and replies "0".
                            val latitude = it["latitude"] as? Double
                            val longitude = it["longitude"] as? Double

                            if (latitude != null && longitude != null) {
                                val coordinates =
                                    Coordinates(
                                        latitude = latitude,
                                        longitude = longitude,
                                    )

                                // Replies with the result list as JSON from Gson, or "{}" when the
                                // list is null.
                                LocationHelper.instance.reverseGeocode(coordinates) { list ->
                                    val json = list?.let { Gson().toJson(it) } ?: "{}"
                                    result.success(json)
                                }
                                // Reaches the outer fallback as null. Because arguments are
                                // non-null there, nothing more is sent.
                                null // we are handling the result in our own callback above
                            } else {
                                "0"
                            }
                        } else {
                            "0"
                        }
                    } ?: run {
                        // "0" only for absent arguments. Otherwise null, so the geocode callback
                        // stays the only reply.
                        if (call.arguments == null) "0" else null
                    }
                }
                "reset_app_launch_type" -> {
                    bridgeHandler?.resetLaunchType()
                    "1"
                }
                "get_api_key" -> {
                    call.arguments?.let {
                        // Only a String key name is looked up in ApiKey.secretFor. Any other
                        // argument type replies "0".
                        when (it) {
                            is String -> ApiKey.secretFor(it)
                            else -> "0"
                        }
                    } ?: run {
                        "0"
                    }
                }
                "update_localized_language" -> {
                    call.arguments?.let {
                        when (it) {
                            is String -> {
                                // Stores the language code as sent and replies "1". A non-string
                                // argument replies "0".
                                AppSettings.getInstance().setLanguage(lang = it)
                                "1"
                            }
                            else -> "0"
                        }
                    } ?: run {
                        "0"
                    }
                }
                else -> {
                    // Unknown method names are logged and answered with "0" rather than with a
                    // not-implemented result.
                    Logger.shared.logError(tag, "Missing handling for method channel named: ${call.method}")
                    "0"
                }
            }

        // Null reaches this point for async branches that reply in a callback, and for queries
        // whose value was null. In the second case no reply is sent.
        if (out != null) {
            result.success(out)
        }
    }
}
