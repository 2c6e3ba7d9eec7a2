/*
 * Wraps location and place lookups: the device's last known position from the fused location
 * provider, Google Places autocomplete and place details, and Android Geocoder lookups.
 * Constructing the helper first requests a location and then initializes Places with the
 * application's key. If no application instance exists at that moment, the Places client stays
 * null and the Places methods return without ever calling back. Results go back through optional
 * callbacks run from task listeners, where null signals failure or missing data.
 */
package app.sytelio.location

import android.Manifest
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import androidx.core.app.ActivityCompat
import app.sytelio.BrzApplication
import app.sytelio.R
import app.sytelio.util.AppLogger
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FetchPlaceRequest
import com.google.android.libraries.places.api.net.FetchPlaceResponse
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest
import com.google.android.libraries.places.api.net.PlacesClient
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

class LocationHelper : GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener {
    /**
     * Holds the latest non-null fix delivered by fetchLocation.
     */
    private var currentLocation: Location? = null
    private val TAG = LocationHelper::class.java.simpleName
    /**
     * Created once per helper, so every autocomplete request made through this helper shares the
     * same session token.
     */
    private val token: AutocompleteSessionToken = AutocompleteSessionToken.newInstance()
    /**
     * Stays null when BrzApplication.instance was null during init.
     */
    var _placesClient: PlacesClient? = null

    init {
        fetchLocation()
        BrzApplication.instance?.let {
            Places.initialize(it, it.getString(R.string.google_maps_key))
            _placesClient = Places.createClient(it)
        }
    }

    /**
     * Reports the provider's last known location rather than requesting a fresh fix. The callback
     * gets null when no context is available, when both location permissions are denied, or when
     * no cached location exists.
     */
    fun fetchLocation(callback: ((LatLng?) -> Unit)? = null) {
        val fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(BrzApplication.shared())
        // Prefers the top activity as the context and falls back to the application.
        val context = (BrzApplication.shared().topActivity() ?: BrzApplication.shared()) ?: run {
            callback?.invoke(null)
            return
        }
        // The lookup goes ahead if either fine or coarse permission is granted. It stops only when
        // both are denied.
        if (ActivityCompat.checkSelfPermission(
                BrzApplication.shared(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            AppLogger.error(TAG, "Failed to fetch location - the user blocked permissions")
            callback?.invoke(null)
            return
        }
        fusedLocationProviderClient.lastLocation?.addOnCompleteListener {
            val location = it.result
            if (location != null) {
                currentLocation = location
                callback?.invoke(LatLng(location.latitude, location.longitude))
            } else {
                callback?.invoke(null)
            }
        }
    }

    /**
     * Results are delivered asynchronously. A null list means the request failed, while an empty
     * list means it succeeded with no geocode matches.
     */
    fun addressAutocomplete(
        prefix: String, callback: ((List<Map<String, String>>?) -> Unit)? = null
    ) {
        val placesClient = this._placesClient ?: return

        val request =
            FindAutocompletePredictionsRequest.builder().setSessionToken(token).setQuery(prefix)
                .build()
        placesClient.findAutocompletePredictions(request)
            .addOnSuccessListener { response ->
                for (prediction in response.autocompletePredictions) {
                    AppLogger.log(TAG, prediction.placeId)
                    AppLogger.log(TAG, prediction.getPrimaryText(null).toString())
                }
                // Keeps only predictions typed GEOCODE and turns each into a one-entry map from
                // place ID to full text. For example, five predictions of which two lack the
                // GEOCODE type yield three maps.
                val predictionList =
                    response.autocompletePredictions.filter { it.placeTypes.contains(Place.Type.GEOCODE) }
                        .map { mapOf(it.placeId to it.getFullText(null).toString()) }
                AppLogger.log(predictionList)
                callback?.invoke(predictionList)
            }.addOnFailureListener { exception: Exception ->
                if (exception is ApiException) {
                    AppLogger.error(TAG, "Address suggestions not found: ${exception.statusCode}")
                } else {
                    AppLogger.error(
                        TAG, "Address suggestions not found, general exception: $exception"
                    )
                }
                callback?.invoke(null)
            }

    }

    /**
     * Fetches only the address components and coordinates of a place and repackages them as JSON
     * with address_components and geometry keys.
     */
    fun fetchPlaceLocation(
        placeId: String, callback: ((JSONObject?) -> Unit)? = null
    ) {
        val placesClient = this._placesClient ?: return

        val placeFields = listOf(Place.Field.ADDRESS_COMPONENTS, Place.Field.LAT_LNG)

        // Construct a request object, passing the place ID and fields array.
        val request = FetchPlaceRequest.builder(placeId, placeFields).build()

        placesClient.fetchPlace(request)
            .addOnSuccessListener { response: FetchPlaceResponse ->
                val place = response.place
                val addressComponents =
                    place.addressComponents?.asList()?.map { addressComponent ->
                        JSONObject().apply {
                            // Each component keeps only its first type.
                            put("type", addressComponent.types.first())
                            put("long_name", addressComponent.name)
                            put("short_name", addressComponent.shortName)
                        }
                    }
                val json = JSONObject().apply {
                    put("address_components", JSONArray(addressComponents))
                    // Geometry stays an empty object when the place has no coordinates.
                    put("geometry", JSONObject().apply {
                        place.latLng?.let {
                            put("latitude", it.latitude)
                            put("longitude", it.longitude)
                        }
                    })
                }
                callback?.invoke(json)
            }.addOnFailureListener { exception: Exception ->
                if (exception is ApiException) {
                    AppLogger.error(TAG, "Place not found: ${exception.statusCode}")
                } else {
                    AppLogger.error(
                        TAG, "Place not found, general exception: $exception"
                    )
                }
                callback?.invoke(null)
            }
    }

    /**
     * Runs the Geocoder synchronously on the calling thread. Up to ten addresses are requested,
     * but only the first is passed on as a three-element list of address line, locality and
     * country, and any of these may be null.
     */
    fun reverseGeocode(
        coordinate: LatLng, callback: ((List<String>?) -> Unit)? = null
    ) {
        val addresses = Geocoder(BrzApplication.instance).getFromLocation(
            coordinate.latitude, coordinate.longitude, 10
        )
        val addressLines = addresses.map {
            arrayListOf(it.getAddressLine(0), it.locality, it.countryName)
        }
        // An empty result gives null, which the caller answers with "{}".
        callback?.invoke(addressLines.firstOrNull())
    }

    /**
     * Asks the Geocoder for at most one match. An IOException from the lookup propagates to the
     * caller.
     */
    @Throws(IOException::class)
    fun geocode(
        addressString: String, callback: ((LatLng) -> Unit)? = null
    ) {
        Geocoder(BrzApplication.instance).getFromLocationName(addressString, 1)
    }

    override fun onConnected(bundle: Bundle?) {
        TODO("not implemented")
    }

    override fun onConnectionSuspended(cause: Int) {
        TODO("not implemented")
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        TODO("not implemented")
    }

    companion object {
        /**
         * Created eagerly, so first access to the companion triggers a location request and Places
         * initialization.
         */
        val instance = LocationHelper()
        /**
         * Returns a fixed coordinate regardless of the device's position.
         */
        fun mockLocation(): LatLng {
            return LatLng(32.82, 34.98)
        }
    }
}
