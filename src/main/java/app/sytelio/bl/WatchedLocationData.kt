/*
 * Describes a location the user watches: its coordinates, its notification flag, the activity
 * categories that apply, and mutable fields for the latest calculated pollution. toBrzPlace
 * converts it to a BrzPlace and fills in missing text first.
 */
package app.sytelio.bl

import com.google.android.gms.maps.model.LatLng

class WatchedLocationData(val locationID: Long, val isSavedTypeLocation: Boolean,
                          var description: String?, var address: String?, val locationsCoordinates: LatLng,
                          val shouldBeToNotified: Boolean,
                          val pollutionStatus: PollutionStatus = PollutionStatus.EXCELLENT, val isChildrenInvolved: Boolean,
                          val isSportRelated: Boolean, val isOutsideHouse: Boolean,
                          val isInsideHouse: Boolean, val isHealthSensitive: Boolean) {

    var lastCalculatedPollutionStatus: PollutionStatus? = null

    var currentCalculatedPollutionData: PollutionData? = null

    var voiceSearchedLocationFromWearable = false

    fun toBrzPlace(): BrzPlace {

        // The defaults are written to this object's own properties, so they remain after the call;
        // a null description takes the address, which may be the empty string.
        if (this.address == null) {
            this.address = ""
        }

        if (this.description == null) {
            this.description = this.address
        }

        // City, country and the last argument are fixed values, not taken from this location.
        return BrzPlace(this.locationsCoordinates, this.description!!, this.address!!, "city", "country", 0)
    }
}
