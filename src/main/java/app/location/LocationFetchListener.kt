/*
 * Callback contract through which a location fetch reports a fix or failure.
 */
package app.location

import android.location.Location

interface LocationFetchListener {
    fun onLocationFetched(location: Location)
    fun onError(error: String)
}
