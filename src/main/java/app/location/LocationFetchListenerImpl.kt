/*
 * Forwards a fetched location to the shared LocationHelper for processing, and logs fetch errors
 * under the alert worker's log tag.
 */
package app.location

import android.location.Location
import app.sytelio.common.Logger
import app.sytelio.service.BaqiAlertWorker

class LocationFetchListenerImpl : LocationFetchListener {
    override fun onLocationFetched(location: Location) {
        // The single fix is wrapped in a list because handleLocationUpdate picks the newest from a
        // batch.
        LocationHelper.instance.handleLocationUpdate(listOf(location))
    }

    override fun onError(error: String) {
        Logger.shared.logError(BaqiAlertWorker.getTag(), "Error fetching location: $error")
    }
}
