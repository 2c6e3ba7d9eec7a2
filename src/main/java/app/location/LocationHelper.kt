/*
 * Process-wide helper for device location: it requests and checks location permissions, reads the
 * fused provider's last known fix, converts Places and Geocoder lookups into JSON or string lists,
 * and refreshes BAQI samples for widgets. fetchLocation checks access, flushes and reads the fused
 * client's last location, and reports to a LocationFetchListener. The listener implementation
 * passes the fix back into handleLocationUpdate, which fetches BAQI for a newer fix, saves it,
 * raises an alert and refreshes widgets. Shared mutable state is the lazily built location client,
 * the Places client set up in init, one Places session token and the last handled location.
 */
package app.location

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.sytelio.R
import app.sytelio.api.BaqiApiClient
import app.sytelio.application.BrzApplication
import app.sytelio.bl.Coordinates
import app.sytelio.common.Logger
import app.sytelio.common.roundTo
import app.sytelio.dl.BaqiSample
import app.sytelio.events.AnalyticsEvent
import app.sytelio.events.AnalyticsEventType
import app.sytelio.events.BackgroundWakeupEvent
import app.sytelio.events.BackgroundWakeupEventType
import app.sytelio.eventbus.DefaultEventBus
import app.sytelio.eventbus.EventBus
import alerts.NotificationsManager
import app.sytelio.service.BaqiAlertWorker
import app.sytelio.settings.AppSettings
import app.sytelio.settings.FreshnessThreshold
import app.sytelio.settings.PlaceStore
import app.sytelio.widget.BaqiMonitorWidgetProvider
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.FetchPlaceResponse
import com.google.android.libraries.places.api.net.PlacesClient
import org.json.JSONArray
import org.json.JSONObject

class LocationHelper {

    companion object {
        private val TAG: String = LocationHelper::class.java.simpleName
        /**
         * Created eagerly with the companion, so init runs on first access to the class;
         * LocationFetchListenerImpl reaches the helper through this field.
         */
        val instance = LocationHelper()
    }

    /**
     * Events posted here go to this helper's own DefaultEventBus instance.
     */
    private val eventBus: EventBus = DefaultEventBus()
    /**
     * One token is reused for every place fetch made during this helper's lifetime.
     */
    private val sessionToken: AutocompleteSessionToken = AutocompleteSessionToken.newInstance()
    /**
     * Built on first use by ensureLocationClient; stays null until fetchLocation runs.
     */
    private var locationClient: FusedLocationProviderClient? = null
    /**
     * Read and written only by handleLocationUpdate, to skip fixes that are not newer than the
     * last one handled.
     */
    private var lastLocation: Location? = null
    /**
     * Stays null when the application instance was absent during init, which turns
     * fetchPlaceDetails into a no-op.
     */
    private var placesClient: PlacesClient? = null

    init {
        // sharedOrNull lets construction proceed without an application; Places is then not
        // initialized.
        with(BrzApplication.sharedOrNull) {
            if (this != null) {
                val key = getString(R.string.google_maps_key)
                Places.initialize(this, key)
                placesClient = Places.createClient(this)
            }
        }
    }

    fun requestLocationPermissions(activity: Activity) {
        // Before Q there is no background permission, so only fine and coarse are requested, under
        // code 40002.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            requestForegroundPermissions(activity)
        } else {
            // Request code 40001 tells this request's result apart from the foreground-only
            // request (40002). From R on, the system ignores background asked for together with
            // foreground, so background is asked for alone once foreground access is held.
            ActivityCompat.requestPermissions(
                activity, when {
                    // On Q all three permissions can be granted from one dialog.
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.R -> arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION)
                    hasForegroundLocationPermission(activity) -> arrayOf(ACCESS_BACKGROUND_LOCATION)
                    else -> arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
                },
                40001
            )
        }
    }

    fun requestForegroundPermissions(activity: Activity) {
        ActivityCompat.requestPermissions(
            activity, arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION),
            40002
        )
    }

    fun fetchLocation(locationFetchListener: LocationFetchListener) {
        if (!hasLocationAccess()) {
            locationFetchListener.onError("The user blocked permissions")
            return
        }

        // Picks the analytics event by whether the GPS or the network provider is enabled;
        // isGpsSensorEnabled returns true if either one is.
        if (instance.isGpsSensorEnabled()) {
            eventBus.post(AnalyticsEvent(AnalyticsEventType.BACKGROUND_LOCATION_FETCH_WITH_SENSOR))
        } else {
            eventBus.post(AnalyticsEvent(AnalyticsEventType.BACKGROUND_LOCATION_FETCH_WITHOUT_SENSOR))
        }
        ensureLocationClient()
        try {
            // Flushing first pushes any batched fixes out so lastLocation can reflect them.
            locationClient?.flushLocations()
            locationClient?.lastLocation?.addOnCompleteListener {
                handleLocationResult(locationFetchListener, it)
            }
                ?: locationFetchListener.onError("Result is null")
        } catch (t: Throwable) {
            locationFetchListener.onError("Exception thrown - ${t.message}")
        }
    }

    private fun handleLocationResult(locationFetchListener: LocationFetchListener, it: Task<Location?>) {
        try {
            // Reading result on a failed task throws, which lands in the catch below and reaches
            // the listener as an error string.
            val location: Location? = it.result
            if (location != null) {
                locationFetchListener.onLocationFetched(location)
                // The wakeup event is posted only after the listener has handled the location.
                eventBus.post(BackgroundWakeupEvent(BackgroundWakeupEventType.LOCATION_UPDATED))
            } else {
                locationFetchListener.onError("No location in result")
            }
        } catch (t: Throwable) {
            locationFetchListener.onError("Exception thrown - ${t.message}")
        }
    }

    fun fetchPlaceDetails(
        placeId: String, callback: ((place: JSONObject?) -> Unit)?
    ) {
        // Without a Places client the method returns and the callback is never invoked.
        val placesClient = placesClient ?: return

        // Only address components and coordinates are requested, which limits the response to what
        // handlePlaceResponse reads.
        val placeFields = listOf(Place.Field.ADDRESS_COMPONENTS, Place.Field.LAT_LNG)
        val fetchPlaceRequest = FetchPlaceRequest.builder(placeId, placeFields)
            .setSessionToken(sessionToken)
            .build()

        placesClient
            .fetchPlace(fetchPlaceRequest)
            .addOnSuccessListener { response -> handlePlaceResponse(callback, response) }
            .addOnFailureListener { exception -> handlePlaceFailure(exception, callback) }
    }

    private fun handlePlaceFailure(
        exception: Exception, callback: ((place: JSONObject?) -> Unit)?
    ) {
        // ApiException carries a status code worth logging; other exceptions are logged whole.
        // Either way the callback receives null.
        if (exception is ApiException) {
            Logger.shared.logError(
                TAG, "Place not found: ${exception.statusCode}"
            )
        } else {
            Logger.shared.logError(TAG, "Place not found, general exception: $exception")
        }
        callback?.invoke(null)
    }

    private fun handlePlaceResponse(
        callback: ((place: JSONObject?) -> Unit)?, response: FetchPlaceResponse
    ) {
        // Builds a JSON object of the form {address_components: [{type, long_name, short_name}],
        // geometry: {latitude, longitude}} for the callback.
        val place: Place = response.place
        val addressComponents = place
            .addressComponents
            ?.asList()
            ?.map { addressComponent ->
                JSONObject().apply {
                    // Only the first of a component's types is kept.
                    put("type", addressComponent.types.first())
                    put("long_name", addressComponent.name)
                    put("short_name", addressComponent.shortName)
                }
            }

        val reversePlace = JSONObject().apply {
            put("address_components", JSONArray(addressComponents))
            put("geometry", JSONObject().apply {
                // When the place has no coordinates, geometry is left as an empty object.
                place.latLng?.let { latLng ->
                    put("latitude", latLng.latitude)
                    put("longitude", latLng.longitude)
                }
            })
        }
        callback?.invoke(reversePlace)
    }

    /**
     * For every placed widget, refreshes that place's BAQI sample when it is not fresh, then
     * redraws all widgets.
     */
    fun updateWidgets() {
        val context = BrzApplication.shared.applicationContext
        val appSettings = AppSettings.getInstance()

        val providerComponent = ComponentName(context, BaqiMonitorWidgetProvider::class.java)
        val widgetManager = AppWidgetManager.getInstance(context)
        val appWidgetIds = widgetManager.getAppWidgetIds(providerComponent)

        for (appWidgetId in appWidgetIds) {
            // Widget IDs with no stored place are skipped.
            PlaceStore.getPlace(appWidgetId)?.run {
                appSettings.getOrCreateSample(coordinates).also {
                    // A sample whose status is UPDATED is reused; any other freshness state
                    // triggers a new BAQI fetch for the sample's location.
                    if (it.status != FreshnessThreshold.UPDATED) {
                        BaqiApiClient.fetchBaqi(it.location.latitude, it.location.longitude) { newBaqi ->
                            if (newBaqi != null) {
                                Logger.shared.logDebug(
                                    BaqiMonitorWidgetProvider.tag,
                                    "saveBaqiSample appWidgetId=$appWidgetId"
                                )

                                // Only a non-null result is saved; a failed fetch leaves the
                                // stored sample as it was.
                                appSettings.saveTrackedLocation(BaqiSample(newBaqi, it.location))
                            }
                        }
                    }
                }
            }
        }

        // Runs once, after the loop has issued its fetch calls.
        BaqiMonitorWidgetProvider.refreshAllWidgets(BrzApplication.shared.applicationContext)
    }

    fun hasBackgroundLocationPermission(context: Context? = null): Boolean {
        // Before Q, background access comes with foreground access, so the foreground check alone
        // decides.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return hasForegroundLocationPermission(context)
        }

        // With no context given, the application instance is used for the permission checks.
        val ctx = context ?: BrzApplication.shared
        // Background access needs the background permission and fine or coarse location
        return ContextCompat.checkSelfPermission(ctx, ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED &&
            (ContextCompat.checkSelfPermission(ctx, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(ctx, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
    }

    fun hasForegroundLocationPermission(context: Context? = null): Boolean {
        val ctx = context ?: BrzApplication.shared
        // Either fine or coarse location is enough to count as foreground access.
        return ContextCompat.checkSelfPermission(ctx, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(ctx, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    private fun hasLocationAccess(): Boolean {
        // Which permission is required depends on whether the app is currently in the foreground.
        return with(BrzApplication.shared) {
            if (isInForeground) {
                hasForegroundLocationPermission()
            } else {
                hasBackgroundLocationPermission()
            }
        }
    }

    fun isGpsSensorEnabled(context: Context? = null): Boolean {
        val ctx = context ?: BrzApplication.shared
        val locationManager: LocationManager = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val netEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        // Only the GPS flag is logged, although the result also counts the network provider.
        Logger.shared.logAnonymous("isGpsSensorEnabled == $gpsEnabled")
        return gpsEnabled || netEnabled
    }

    fun reverseGeocode(
        coordinate: Coordinates, callback: ((reversePlace: List<String>) -> Unit)?
    ) {
        // Runs synchronously on the caller's thread, and the callback is invoked before the method
        // returns.
        val geocoder = Geocoder(BrzApplication.context)
        val formattedAddresses = if (Geocoder.isPresent()) {
            try {
                @Suppress("DEPRECATION")
                geocoder.getFromLocation(coordinate.latitude, coordinate.longitude, 10)
            } catch (e: Exception) {
                Logger.shared.logThrowable(TAG, e)
                null
            }
        } else {
            null
        }

        // A missing Geocoder, a thrown exception and an empty result all fall back to the
        // formatted coordinates.
        val locationResult = if (formattedAddresses?.isNotEmpty() == true) {
            formattedAddresses
                .map {
                    // Each entry has three slots: the first address line, the locality and the
                    // country name, any of which may be null.
                    arrayListOf(it.getAddressLine(0), it.locality, it.countryName)
                }
                .first().let {
                    // An address with neither locality nor country is treated as unusable and
                    // replaced by the coordinates.
                    if (it[1] == null && it[2] == null) {
                        formatCoordinates(coordinate)
                    } else {
                        it
                    }
                }
        } else {
            formatCoordinates(coordinate)
        }

        callback?.invoke(locationResult)
    }

    /**
     * Returns a three-entry list shaped like a geocoded one: the lat,lng text rounded with
     * roundTo(5), followed by two empty strings.
     */
    private fun formatCoordinates(coordinate: Coordinates) =
        arrayListOf("${coordinate.latitude.roundTo(5)},${coordinate.longitude.roundTo(5)}", "", "")

    fun handleLocationUpdate(locations: List<Location>) {
        if (locations.isEmpty()) return

        // From a batch the fix with the latest timestamp wins, for example times 100, 250 and 180
        // yield the 250 fix.
        val newLocation: Location = locations.maxByOrNull { it.time } ?: return

        // Only a location newer than the last handled one is processed
        if (lastLocation == null || (newLocation.time > lastLocation!!.time)) {
            // lastLocation is updated before the fetch, so a fix whose BAQI fetch fails still
            // counts as handled and will not be retried.
            lastLocation = newLocation
            BaqiApiClient.fetchBaqi(newLocation.latitude, newLocation.longitude) { baqi ->
                if (baqi != null) {
                    val baqiSample = BaqiSample(
                        baqi,
                        Coordinates(newLocation.latitude, newLocation.longitude),
                        System.currentTimeMillis()
                    )

                    // The sample is stamped with the current time rather than the fix's time.
                    AppSettings.getInstance().saveLastBaqi(baqiSample)
                    NotificationsManager.instance.showBaqiAlert(baqiSample)
                } else {
                    Logger.shared.logError(BaqiAlertWorker.getTag(), "Failed to fetch BAQI from server!")
                }
            }

            val context = BrzApplication.shared.applicationContext
            // Widgets are refreshed after the fetch call is made, for every newer fix, whether or
            // not BAQI was obtained.
            BaqiMonitorWidgetProvider.refreshAllWidgets(context)
        }
    }

    /**
     * Creates the fused client once and reuses it for every later fetchLocation.
     */
    private fun ensureLocationClient() {
        if (locationClient == null) {
            locationClient = LocationServices.getFusedLocationProviderClient(BrzApplication.shared)
        }
    }
}
