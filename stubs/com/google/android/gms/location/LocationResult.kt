// Stand-in for Google Play services' LocationResult: a batch of fixes, oldest first, and its
// reading from a delivery intent. It reads a batch put under EXTRA_LOCATIONS (a
// ParcelableArrayList of Location) and what LocationManager puts in PendingIntent deliveries
// (KEY_LOCATIONS, an array, or KEY_LOCATION_CHANGED, one fix).
package com.google.android.gms.location

import android.content.Intent
import android.location.Location
import android.location.LocationManager

class LocationResult private constructor(val locations: List<Location>) {

    /** The newest fix: the last of the batch. */
    val lastLocation: Location?
        get() = locations.lastOrNull()

    override fun toString(): String = "LocationResult$locations"

    companion object {
        /** Intent extra holding a batch as an ArrayList<Location>. */
        const val EXTRA_LOCATIONS = "com.google.android.gms.location.LocationResult.locations"

        @JvmStatic
        fun create(locations: List<Location>): LocationResult = LocationResult(locations.toList())

        @JvmStatic
        fun hasResult(intent: Intent?): Boolean = extractResult(intent) != null

        @JvmStatic
        @Suppress("DEPRECATION")
        fun extractResult(intent: Intent?): LocationResult? {
            intent ?: return null
            intent.getParcelableArrayListExtra<Location>(EXTRA_LOCATIONS)?.let { return create(it) }
            // These fallbacks read the intents that LocationManager sends to the PendingIntent the
            // client here registers. Play services' extractResult reads only its own extra.
            intent.getParcelableArrayExtra(LocationManager.KEY_LOCATIONS)
                ?.filterIsInstance<Location>()
                ?.takeIf { it.isNotEmpty() }
                ?.let { return create(it) }
            intent.getParcelableExtra<Location>(LocationManager.KEY_LOCATION_CHANGED)
                ?.let { return create(listOf(it)) }
            return null
        }
    }
}
