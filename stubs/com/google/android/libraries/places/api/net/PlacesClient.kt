// Stand-in for the Google Places SDK's PlacesClient: place details are looked up by id in the
// data file places.json on the class path (stubs/data), filling only the fields asked for; an
// unknown id fails the task with ApiException(9012, place not found).
package com.google.android.libraries.places.api.net

import com.google.android.gms.common.api.ApiException
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.Task
import com.google.android.libraries.places.api.model.AddressComponent
import com.google.android.libraries.places.api.model.AddressComponents
import com.google.android.libraries.places.api.model.Place
import org.json.JSONArray
import org.json.JSONObject

/**
 * Only fetchPlace exists in this stub, while the SDK's client also finds autocomplete predictions,
 * place photos and the current place.
 */
interface PlacesClient {
    fun fetchPlace(request: FetchPlaceRequest): Task<FetchPlaceResponse>

    companion object {
        internal fun fromDataFile(): PlacesClient = DataFilePlacesClient
    }
}

private object DataFilePlacesClient : PlacesClient {
    private const val NOT_FOUND = 9012
    private const val DATA_FILE = "places.json"

    /** Places in the data file by id, read on first use. */
    private val places: Map<String, JSONObject> by lazy {
        val stream = javaClass.classLoader?.getResourceAsStream(DATA_FILE)
            ?: throw IllegalStateException("$DATA_FILE is not on the class path")
        val array = JSONObject(stream.bufferedReader().use { it.readText() }).getJSONArray("places")
        (0 until array.length()).map { array.getJSONObject(it) }.associateBy { it.getString("id") }
    }

    override fun fetchPlace(request: FetchPlaceRequest): Task<FetchPlaceResponse> =
        try {
            val entry = places[request.placeId]
            if (entry == null) {
                // The task returned here is already complete, while the SDK's task completes only
                // once its network request answers.
                Task.forException(ApiException(NOT_FOUND, "Place not found: ${request.placeId}"))
            } else {
                Task.forResult(FetchPlaceResponse(toPlace(entry, request.placeFields.toSet())))
            }
        } catch (e: Exception) {
            Task.forException(e)
        }

    private fun toPlace(entry: JSONObject, fields: Set<Place.Field>): Place = Place(
        id = if (Place.Field.ID in fields) entry.getString("id") else null,
        name = if (Place.Field.NAME in fields) entry.getString("name") else null,
        addressComponents = if (Place.Field.ADDRESS_COMPONENTS in fields) {
            AddressComponents(entry.getJSONArray("address_components").objects().map { component ->
                AddressComponent(
                    name = component.getString("long_name"),
                    shortName = component.optString("short_name").ifEmpty { null },
                    types = component.getJSONArray("types").let { t -> (0 until t.length()).map { t.getString(it) } },
                )
            })
        } else null,
        latLng = if (Place.Field.LAT_LNG in fields) {
            LatLng(entry.getDouble("lat"), entry.getDouble("lng"))
        } else null,
    )

    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
}
