/*
 * Connects a Flutter UI to native Android code over one method channel, dispatching each incoming
 * call by its method name and answering with a string. The secondary constructor builds the
 * channel from the handler's Flutter view and routes incoming calls into onMethodCall, while
 * callFlutter sends calls the other way. Most branches read a HashMap of arguments, call into
 * location, data, alert or UI helpers, and reply "1" or "0", but lookups reply later with JSON
 * strings or "{}". Favorites migration spans two calls: readiness pushes legacy locations to
 * Flutter, and a later confirmation sets a shared-preferences flag that stops further pushes.
 */
package app.sytelio.util

import android.os.Bundle
import android.widget.Toast

import app.sytelio.BrzApplication
import app.sytelio.bl.SplashTip
import app.sytelio.dl.DataManager
import app.sytelio.location.LocationHelper
import app.sytelio.service.BaqiAlert
import app.sytelio.service.BaqiAlertWorker

import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Only the secondary constructor assigns the two lateinit fields, so callFlutter and the branches
 * that use flutterBridgeHandler need an instance built through it.
 */
class FlutterNativeBridge() : MethodChannel.MethodCallHandler {

    private val TAG = FlutterNativeBridge::class.simpleName.toString()
    /**
     * The Dart side has to open a channel with this exact name, or calls in either direction reach
     * no handler.
     */
    private val CHANNEL_NAME: String = "main.sytelio/native_channel"
    private lateinit var methodChannel: MethodChannel
    private lateinit var flutterBridgeHandler: FlutterBridgeHandler

    constructor(flutterBridgeHandler: FlutterBridgeHandler) : this() {
        this.flutterBridgeHandler = flutterBridgeHandler
        // The handler's view is cast to BinaryMessenger, so a view of any other type throws
        // ClassCastException here.
        methodChannel = MethodChannel((flutterBridgeHandler.getFlutterView() as BinaryMessenger), CHANNEL_NAME)
        // Registering the handler is what lets calls made from Dart arrive in onMethodCall.
        this.methodChannel.setMethodCallHandler { call, result ->
            onMethodCall(call, result)
        }
    }

    /**
     * Call a Flutter handler method
     */
    fun callFlutter(methodName: String, args: Any? = null, callback: ChannelCallback? = null) {
        // With a callback, the Dart reply is delivered to it as the call's result; without one the
        // reply is dropped.
        if (callback != null) {
            methodChannel.invokeMethod(methodName, args, callback)
        } else {
            methodChannel.invokeMethod(methodName, args)
        }
    }

    /**
     * Handle Flutter native method calls
     */
    override fun onMethodCall(call: MethodCall?, result: MethodChannel.Result?) {

        // With either argument missing there is nothing to dispatch or to answer, so the call is
        // ignored.
        if (call == null || result == null) return

        AppLogger.log(this, "called native bridge: ${call.method}(${call.arguments})")

        when (call.method) {

            "on_flutter_is_ready" -> {
                // The simulator notice is sent to Flutter before readiness is reported.
                if (Utils.isRunningOnSimulator()) {
                    callFlutter("is_running_on_simulator", hashMapOf<String, Any>("isRunningOnSimulator" to true), object : ChannelCallback("is_running_on_simulator") {
                        override fun onResult(result: Any?) {
                            AppLogger.log("FlutterMethod", "$methodName returned result: $result")
                        }
                    })
                }
                // Try to migrate old favorites
                if (!didMigrateFavorites()) {
                    // The flag is set only when Flutter later sends on_old_favorites_migrated, so
                    // until then every ready call queries and pushes the legacy list again.
                    val legacySavedLocations = DataManager.getInstance().queryLegacySavedLocations()
                    // An empty legacy list sends nothing and leaves the flag unset.
                    if (legacySavedLocations.size  > 0) {
                        // The list is sent as a single JSON string rather than as structured
                        // channel arguments.
                        val migrateFavoritesParams = Gson().toJson(legacySavedLocations)
                        callFlutter("migrate_old_favorites", migrateFavoritesParams, object : ChannelCallback("migrate_old_favorites") {
                            override fun onResult(result: Any?) {
                                AppLogger.log("FlutterMethod", "$methodName returned result: $result")
                            }
                        })
                    }
                }
                // Readiness is reported after the pushes above are queued, and the Flutter call
                // itself is answered with "1".
                flutterBridgeHandler.onFlutterReady()
                result.success("1")
                return
            }

            "get_env" -> {
                result.success(Environment.currentEnvironment().toString())
                return
            }

            "address_autocomplete" -> {
                // Check if argument exists
                val searchTerm: String? = call.arguments?.let {
                    // Only a map with a String under "phrase" yields a search term; any other
                    // argument shape ends in "0".
                    if (it is HashMap<*,*>) it["phrase"] as? String else null
                }
                if (searchTerm == null) {
                    result.success("0")
                    return
                }
                // The reply is sent from inside the callback, so this branch returns at once and
                // answers Dart later.
                LocationHelper.getInstance().addressAutocomplete(searchTerm) {
                    val gson = Gson()
                    // A null result is sent as the empty object "{}".
                    val resultValue = it?.let { gson.toJson(it).toString() } ?: "{}"
                    result.success(resultValue)
                }
                return
            }

            "fetch_place_location" -> {
                call.arguments?.let {
                    if (it is HashMap<*,*>) {
                        // Check if argument exists
                        val placeId: String? = it["placeId"] as? String
                        if (placeId == null) {
                            result.success("0")
                            return
                        }
                        LocationHelper.getInstance().fetchPlaceLocation(placeId) {
                            // Return JSON stringified address object
                            val addressDetailsJsonStr = if (it != null) it!!.toString() else "{}"
                            result.success(addressDetailsJsonStr)
                        }
                    } else {
                        result.success("0")
                    }
                } ?: run {
                    result.success("0")
                    return
                }
                return
            }

            "reverse_geocode" -> {

                // Check if arguments exist
                call.arguments?.let {
                    if (it is HashMap<*,*>) {
                        // The casts accept only Double values, so coordinates that arrive as
                        // Integer, such as 48 from a Dart int, give null and a "0" reply.
                        val latitude: Double? = it["latitude"] as? Double
                        val longitude: Double? = it["longitude"] as? Double
                        if (latitude != null && longitude != null) {
                            val location = LatLng(latitude, longitude)
                            LocationHelper.getInstance().reverseGeocode(location) {
                                // Return JSON stringified address list
                                val addressDetailsJson = Gson()
                                val checkAddressDetailsJsonStr = if (it != null) addressDetailsJson.toJson(it).toString() else "{}"
                                result.success(checkAddressDetailsJsonStr)
                            }
                        } else {
                            result.success("0")
                        }
                    } else {
                        result.success("0")
                        return
                    }
                } ?: run {
                    result.success("0")
                    return
                }

                return
            }

            "are_general_notifications_enabled" -> {
                // TODO: Check whether general notifications enabled
                result.success("0")
                return
            }

            "set_alert_job_interval" -> {
                call.arguments?.let {
                    AppLogger.log("'set_job_interval' called: ${it}")
                    if (it is HashMap<*,*>) {
                        val hours = it["intervalInMinutes"] as? Int
                        if (hours != null) {
                            // The value is read as minutes and turned into milliseconds, for
                            // example 30 gives 30 * 1000 * 60 = 1,800,000; converting to Long
                            // first keeps large values from overflowing Int.
                            val jobInterval = hours.toLong() * 1000 * 60
                            BaqiAlertWorker.setIntervalSetting(jobInterval)
                            // The interval is stored before the job service is registered. A map
                            // without an Int value skips both steps and still replies "1".
                            BrzApplication.shared().registerAlertJobService()
                        }
                    } else {
                        result.success("0")
                        return
                    }
                    result.success("1")
                } ?: run {
                    result.success("0")
                    AppLogger.error(TAG, "Missing call arguments in ${call.method}!")
                }
                return
            }

            "update_location" -> {
                call.arguments?.let {
                    if (it is HashMap<*,*>) {
                        val location = it["location"]
                        if (location is HashMap<*,*>) {
                            // Going through toString accepts either Integer or Double values, so
                            // 48 becomes 48.0.
                            val lat = location["latitude"]?.toString()?.toDouble()
                            val lng = location["longitude"]?.toString()?.toDouble()
                            safeLet(lat, lng) { lat, lng ->
                                val coordinate = LatLng(lat, lng)
                                // Update current location
                                DataManager.getInstance().setCurrentLocation(coordinate)
                                // Notify other subscribers
                                val bundle = Bundle()
                                // Subscribers read the new position from the bundle under the key
                                // "coordinate".
                                bundle.putParcelable("coordinate", coordinate)
                                PrivateEventBus.notify("app.sytelio - location updated", bundle)
                            }
                        }
                    }
                    // Any map argument is answered with "1", even when the location is missing or
                    // incomplete.
                    result.success("1")
                } ?: run {
                    result.success("0")
                    AppLogger.error(TAG, "Missing call arguments in ${call.method}!")
                }
                return
            }

            "update_conditions" -> {
                call.arguments?.let {
                    if (it is HashMap<*,*>) {
                        val baqi = it["baqi"]
                        // Only an Int value is cached and announced; any other value is ignored
                        // and the call still gets "1".
                        if (baqi is Int) {
                            // Cache BAQI
                            DataManager.getInstance().setCurrentBaqi(baqi.toInt())
                            notifyBaqiChanged(BrzApplication.shared())
                        }
                    }
                    result.success("1")
                } ?: run {
                    result.success("0")
                    AppLogger.error(TAG, "Missing call arguments in ${call.method}!")
                }
                return
            }

            "is_alert_notifications_enabled" -> {
                // Synchronous call
                result.success(if (BaqiAlert.isEnabled()) "is_on" else "is_off")
                return
            }

            "get_last_alert_job_service_timestamp_run" -> {
                val timestamp = BaqiAlert.previous()?.timestamp
                // When there is no previous alert, the reply is "0".
                result.success(if (timestamp != null) timestamp.toLong().toString() else "0")
                return
            }

            "set_alert_notifications_enabled" -> {
                call.arguments?.let {
                    if (it is HashMap<*,*>) {
                        val isAlertNotificationsOn = it["isAlertNotificationsOn"]
                        // A value that is not Boolean falls through to the error log and a "0"
                        // reply below.
                        if (isAlertNotificationsOn is Boolean) {
                            BaqiAlert.setEnabled(isAlertNotificationsOn)
                            result.success("1")
                            return
                        }
                    } else {
                        result.success("0")
                        return
                    }
                }
                // Reached when there are no arguments, or when the map lacks a Boolean flag.
                AppLogger.error(TAG, "Missing call arguments in ${call.method}!")
                result.success("0")
                return
            }

            "share_text" -> {
                call.arguments?.let {
                    AppLogger.log("Sharing text, arguments: " + it)
                    var subject: String? = null
                    var text: String? = null
                    if (it is HashMap<*,*>) {
                        subject = it["subject"]?.toString()
                        text = it["body"]?.toString()
                        // Sharing happens only when both subject and body are present, but the
                        // reply is "1" either way.
                        if (subject != null && text != null) {
                            flutterBridgeHandler.share(subject, text)
                        }
                    }
                    result.success("1")
                } ?: run {
                    result.success("0")
                    AppLogger.error(TAG, "Missing call arguments in ${call.method}!")
                }
                return
            }

            "open_maps" -> {
                flutterBridgeHandler.openMapScreen()
                result.success("1")
                return
            }

            "show_ad_banner" -> {
                flutterBridgeHandler.showAdBanner(true)
                result.success("1")
                return
            }

            "hide_ad_banner" -> {
                flutterBridgeHandler.showAdBanner(false)
                result.success("1")
                return
            }

            "open_device_settings" -> {
                // On Android this request is only logged and answered with "0".
                AppLogger.log(this, "There's no good reason to go to device setting in Android, needed only in iOS")
                result.success("0")
                return
            }

            "update_splash_tips" -> {
                call.arguments?.let {
                    if (it is HashMap<*,*>) {
                        val tipsJsonList = it["tipsJson"]
                        if (tipsJsonList is ArrayList<*>) {
                            // Entries that are not maps become SplashTip(null), and the isValid
                            // filter below decides which tips are stored.
                            val tips = tipsJsonList.map {
                                if (it is HashMap<*,*>) {
                                    return@map SplashTip(it)
                                } else {
                                    return@map SplashTip(null)
                                }
                            }
                            AppLogger.log(tips)
                            DataManager.getInstance().storeSplashTips(tips.filter { it.isValid() })
                        }
                    }
                    result.success("1")
                } ?: run {
                    result.success("0")
                    AppLogger.error(TAG, "Missing call arguments in ${call.method}!")
                }
                return
            }

            "show_toast" -> {
                call.arguments?.let {
                    AppLogger.log("Showing toast a message, arguments: " + it)
                    if (it is HashMap<*,*>) {
                        // A missing key leaves the message null, and the toast is still shown.
                        val toastMessage = it["toastMessage"]?.toString()
                        Toast.makeText(BrzApplication.shared(), toastMessage, Toast.LENGTH_SHORT).show()
                    }
                    result.success("1")
                } ?: run {
                    result.success("0")
                    AppLogger.error(TAG, "Missing call arguments in ${call.method}!")
                }
                return
            }

            "open_webview" -> {
                call.arguments?.let {
                    AppLogger.log("Opening web view with URL: " + it)
                    if (it is HashMap<*,*>) {
                        // Calling toString on a missing key gives the text "null", which is passed
                        // on as the URL.
                        val urlString = it["urlString"].toString()
                        flutterBridgeHandler.openWebView(urlString)
                    }
                    result.success("1")
                } ?: run {
                    result.success("0")
                    AppLogger.error(TAG, "Missing call arguments in ${call.method}!")
                }
                return
            }

            "on_old_favorites_migrated" -> {
                // The flag is written only once, and a repeat confirmation is logged as an error
                // but still answered with "1".
                if (!didMigrateFavorites()) markFavoritesAsMigrated()
                else AppLogger.error(TAG, "Hmmm.. old favorites already marked as migrated!")
                result.success("1")
                return
            }

            else -> {
                // Unknown method names are logged and answered with "0" through success, not
                // through notImplemented.
                AppLogger.error(TAG, "Missing handling for method channel named: ${call.method}")
                result.success("0")
            }
        }
    }

    private fun markFavoritesAsMigrated() {
        // Mode 0 is Context.MODE_PRIVATE, and this is the same file and key that
        // didMigrateFavorites reads. apply writes to disk in the background, but the in-memory
        // value changes at once.
        val sharedPreferences = BrzApplication.shared().getSharedPreferences("app.sytelio", 0)
        sharedPreferences
            .edit()
            .putBoolean("didMigrateOldFavorites", true)
            .apply()
    }

    /**
     * Returns false until markFavoritesAsMigrated has stored the flag.
     */
    private fun didMigrateFavorites(): Boolean {
        val sharedPreferences = BrzApplication.shared().getSharedPreferences("app.sytelio", 0)
        return sharedPreferences.getBoolean("didMigrateOldFavorites", false)
    }

}
