/*
 * Persists watched locations and splash tips in one private SharedPreferences file and exposes
 * them through a single shared DataManager instance. Each location is a group of keys named with
 * its numeric id plus a dot, and a HIGHEST_LOCATION_ID counter records the largest id handed out.
 * addLocation writes such a group, and the legacy query scans every id from 0 up to that counter
 * to rebuild WatchedLocationData and then BrzPlace objects sorted by id. Splash tips are kept as
 * one Gson JSON string, read once when the instance is built and rewritten by storeSplashTips.
 */
package app.sytelio.dl

import android.content.Context

import app.sytelio.BrzApplication
import app.sytelio.bl.BrzPlace
import app.sytelio.bl.PollutionStatus
import app.sytelio.bl.SplashTip
import app.sytelio.bl.WatchedLocationData
import app.sytelio.util.AppLogger

import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Building an instance reads splash tips from preferences at once, so BrzApplication.shared() must
 * already return a usable context.
 */
class DataManager {

    // Properties:

    val splashTips: ArrayList<SplashTip> = loadSplashTips()

    /**
     * Held in memory only; nothing in this class reads or writes it.
     */
    var currentLocation: LatLng? = null
    var currentBaqi: Int? = null

    companion object {
        /**
         * Created when the companion is first touched, which also triggers the splash tip load.
         */
        val instance = DataManager()

        const val MY_LOCATION_NOTIFICATION_ID = 0L

        /**
         * The legacy reads use the literal "app.sytelio", so it must stay equal to this name.
         */
        const val SHARED_PREFERENCES_FILE_NAME = "app.sytelio"
        /**
         * Key name only; nothing in this class reads or writes it.
         */
        const val PERSISTENCE_KEY_DID_MIGRATE_OLD_FAVORITES: String = "didMigrateOldFavorites"

        const val PERSISTENCE_KEY_SPLASH_TIPS: String = "splashTips"
    }

    /**
     * Returns a map from location id to its data, holding only ids whose stored LOCATION_ID echoes
     * the id itself.
     */
    private fun _queryLegacySavedLocations(): HashMap<Long, WatchedLocationData> {
        val ret = HashMap<Long, WatchedLocationData>()

        val context = BrzApplication.shared()
        val sharedPreferences = context.getSharedPreferences("app.sytelio", Context.MODE_PRIVATE)
        // A missing counter yields -1, so the loop below is skipped and an empty map comes back.
        val highestLocationId = sharedPreferences.getLong("HIGHEST_LOCATION_ID", -1)

        AppLogger.log(sharedPreferences.all.entries)

        if (highestLocationId >= 0) {
            // Inclusive range: with a counter of 3, ids 0, 1, 2 and 3 are each checked.
            for (locationID: Long in 0..highestLocationId) {
                val obtainedLocationID = sharedPreferences.getLong(locationID.toString() + ".LOCATION_ID", -1)
                // An id whose group was never written gives the default -1 and is skipped; for
                // example, if id 2 has no LOCATION_ID, only 0, 1 and 3 end up in the map.
                if (locationID == obtainedLocationID) {
                    // This location is saved:
                    var description: String?
                    var address: String?
                    if (locationID == 0L) {
                        // This is the "my location" case (id 0)
                        description = ""
                        address = ""
                    }
                    else {
                        // Missing strings fall back to an empty string.
                        description = sharedPreferences.getString(locationID.toString() + ".LOCATION_DESCRIPTION", "")
                        address = sharedPreferences.getString(locationID.toString() + ".LOCATION_ADDRESS", "")
                    }

                    // Coordinates were saved as Float, so the Double values here carry only single
                    // precision.
                    val latitude =
                            sharedPreferences.getFloat(locationID.toString() + ".LOCATION_LATITUDE", 0f).toDouble()
                    val longitude =
                            sharedPreferences.getFloat(locationID.toString() + ".LOCATION_LONGITUDE", 0f).toDouble()
                    val latLng = LatLng(latitude, longitude)

                    val shouldBeToNotified = sharedPreferences.getBoolean(locationID.toString() + ".IS_NOTIFICATION_ENABLED", false)
                    // A missing status defaults to the EXCELLENT ordinal; the stored number is
                    // used as an index into PollutionStatus.values().
                    val lastPollutionStatusNumber =
                            sharedPreferences.getInt(locationID.toString() + ".LAST_POLLUTION_STATUS", PollutionStatus.EXCELLENT.ordinal)
                    val lastPollutionStatus = PollutionStatus.values()[lastPollutionStatusNumber]

                    val isChildInvolved = sharedPreferences.getBoolean(locationID.toString() + ".IS_CHILDREN_INVOLVED", false)
                    val isSportRelated = sharedPreferences.getBoolean(locationID.toString() + ".IS_SPORT_RELATED", false)
                    val isOutsideHouse = sharedPreferences.getBoolean(locationID.toString() + ".IS_OUTSIDE_HOUSE", false)
                    val isInsideHouse = sharedPreferences.getBoolean(locationID.toString() + ".IS_INSIDE_HOUSE", false)
                    val isHealthSensitive = sharedPreferences.getBoolean(locationID.toString() + ".IS_HEALTH_SENSITIVE", false)

                    // The second argument is always true for every entry built here.
                    val watchedLocationData = WatchedLocationData(locationID, true, description, address, latLng,
                            shouldBeToNotified, lastPollutionStatus,
                            isChildInvolved, isSportRelated, isOutsideHouse, isInsideHouse,
                            isHealthSensitive)
                    ret[locationID] = watchedLocationData
                }
            }
        }

        return ret
    }

    /**
     * Appends a new location group with the next free id and returns the same data as a
     * WatchedLocationData whose status starts at EXCELLENT.
     */
    fun addLocation(locationsDescription: String, locationsAddress: String, locationsLatLng: LatLng, shouldBeToNotified: Boolean, isChildrenInvolved: Boolean, isSportRelated: Boolean, isOutsideHouse: Boolean, isInsideHouse: Boolean, isHealthSensitive: Boolean): WatchedLocationData {
        val sharedPreferences = BrzApplication.getInstance().getSharedPreferences(SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        val highestLocationId = sharedPreferences.getLong("HIGHEST_LOCATION_ID", -1)

        // With no counter stored, the default -1 makes the first id 0; a counter of 4 gives id 5.
        val locationId = highestLocationId + 1L

        // The counter and the LOCATION_ID marker are both needed: the legacy scan stops at the
        // counter and keeps an id only when its marker matches.
        editor.putLong("HIGHEST_LOCATION_ID", locationId)

        editor.putLong(locationId.toString() + ".LOCATION_ID", locationId)
        editor.putString(locationId.toString() + ".LOCATION_DESCRIPTION", locationsDescription)
        editor.putString(locationId.toString() + ".LOCATION_ADDRESS", locationsAddress)
        // Doubles are narrowed to Float because that is the type the legacy read expects.
        editor.putFloat(locationId.toString() + ".LOCATION_LATITUDE", locationsLatLng.latitude.toFloat())
        editor.putFloat(locationId.toString() + ".LOCATION_LONGITUDE", locationsLatLng.longitude.toFloat())

        editor.putBoolean(locationId.toString() + ".IS_NOTIFICATION_ENABLED", shouldBeToNotified)
        editor.putInt(locationId.toString() + ".LAST_POLLUTION_STATUS", PollutionStatus.EXCELLENT.ordinal)

        editor.putBoolean(locationId.toString() + ".IS_CHILDREN_INVOLVED", isChildrenInvolved)
        editor.putBoolean(locationId.toString() + ".IS_SPORT_RELATED", isSportRelated)
        editor.putBoolean(locationId.toString() + ".IS_OUTSIDE_HOUSE", isOutsideHouse)
        editor.putBoolean(locationId.toString() + ".IS_INSIDE_HOUSE", isInsideHouse)
        editor.putBoolean(locationId.toString() + ".IS_HEALTH_SENSITIVE", isHealthSensitive)

        // apply() writes asynchronously; the in-memory preferences already reflect the edits for
        // later reads.
        editor.apply()

        val ret = WatchedLocationData(locationId, true, locationsDescription, locationsAddress,
                locationsLatLng, shouldBeToNotified, PollutionStatus.EXCELLENT,
                isChildrenInvolved, isSportRelated, isOutsideHouse, isInsideHouse, isHealthSensitive)
        return ret
    }

    /**
     * Converts the map from _queryLegacySavedLocations into a list ordered by ascending id.
     */
    fun queryLegacySavedLocations(): java.util.ArrayList<BrzPlace> {
        val ret = java.util.ArrayList<BrzPlace>()

        val savedLocationsMap = this._queryLegacySavedLocations()

        val locationIDs = savedLocationsMap.keys.toLongArray()
        // HashMap keys have no defined order, so sorting gives a stable id order, for example 0,
        // 1, 3.
        val orderedLocationIDs = locationIDs.sorted()

        for (locationID: Long in orderedLocationIDs) {
            val locationInfo = savedLocationsMap[locationID]
            if (locationInfo != null) {
                ret.add(locationInfo.toBrzPlace()) // Only contains WatchedLocationData-s
            }
        }

        return ret
    }

    /**
     * An empty list is saved as an empty string, which loadSplashTips reads back as an empty list.
     */
    fun storeSplashTips(splashTips: List<SplashTip>) {
        var splashTipsJson = ""
        if (!splashTips.isEmpty()) {
            splashTipsJson = Gson().toJson(splashTips)
        }
        val context = BrzApplication.shared()
        val sharedPreferences = context.getSharedPreferences("app.sytelio", Context.MODE_PRIVATE)
        sharedPreferences.edit().putString(PERSISTENCE_KEY_SPLASH_TIPS, splashTipsJson).apply()
    }

    /**
     * Runs once from the property initializer, so later calls to storeSplashTips do not refresh
     * the splashTips list.
     */
    private fun loadSplashTips(): ArrayList<SplashTip> {
        val gson = Gson()
        val context = BrzApplication.shared()
        val sharedPreferences = context.getSharedPreferences("app.sytelio", Context.MODE_PRIVATE)
        val json = sharedPreferences.getString(PERSISTENCE_KEY_SPLASH_TIPS, "")
        var ret: ArrayList<SplashTip> = ArrayList()
        // A missing key gives the empty default, and an empty value is treated the same, both
        // leaving the empty list.
        if (json != null && json.isNotEmpty()) {
            // TypeToken keeps the generic element type so Gson builds SplashTip objects rather
            // than untyped maps.
            val listType = object : TypeToken<ArrayList<SplashTip>>() {
            }.type
            ret = gson.fromJson(json, listType)
        }
        return ret
    }
}
