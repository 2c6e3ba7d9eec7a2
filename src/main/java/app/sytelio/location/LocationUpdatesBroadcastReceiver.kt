/*
 * Receives batched fixes from the fused location provider through a PendingIntent and hands them
 * to the location helper. createLocationRequest and createUpdatesPendingIntent supply the request
 * settings and the broadcast PendingIntent, which targets this receiver with the process-updates
 * action. On delivery, onReceive matches that action and posts processUpdates to the main thread.
 * processUpdates forwards any locations and then posts a location-updated wakeup event on the
 * receiver's own bus. Nothing is processed unless the app is in the foreground or background
 * alerts are enabled.
 */
package app.sytelio.location

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import app.sytelio.application.BrzApplication
import app.sytelio.common.Logger
import app.sytelio.events.BackgroundWakeupEvent
import app.sytelio.events.BackgroundWakeupEventType
import app.sytelio.eventbus.DefaultEventBus
import app.sytelio.eventbus.EventBus
import alerts.AlertSettings
import app.location.LocationHelper
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult

class LocationUpdatesBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        try {
            // Intents with any other action, including a null one, are ignored.
            if ("app.sytelio.service.action.PROCESS_UPDATES" == intent.action) {
                val mainHandler = Handler(Looper.getMainLooper())
                // The receiver itself is passed so that processUpdates, which lives in the
                // companion, can reach the instance's event bus.
                mainHandler.post { processUpdates(intent, this) }
            }
        } catch (e: Throwable) {
            Logger.shared.logException(TAG, "Unexpected Error posting to handler", e)
        }

    }

    companion object {
        private const val TAG = "LUBroadcastReceiver"
        private fun processUpdates(intent: Intent, receiver: LocationUpdatesBroadcastReceiver) {
            try {
                // In the background with background alerts off, the intent is dropped and no
                // wakeup event is posted.
                if (BrzApplication.shared.isInForeground || AlertSettings.isBackgroundBaqiEnabled()) {
                    val locationResult = LocationResult.extractResult(intent)
                    // extractResult yields null when the intent carries no result; a null or empty
                    // result skips the helper but still posts the event below.
                    if (locationResult != null && !locationResult.locations.isEmpty()) {
                        val locations = locationResult.locations
                        LocationHelper.instance.handleLocationUpdate(locations)
                    }
                    receiver.eventBus.post(BackgroundWakeupEvent(BackgroundWakeupEventType.LOCATION_UPDATED))
                }
            } catch (e: Throwable) {
                Logger.shared.logException(TAG, "Unexpected Error while trying to send ACTION_PROCESS_UPDATES", e)
            }

        }
        fun createLocationRequest(): LocationRequest {
            val mLocationRequest = LocationRequest()
            // Interval 5 min, fastest 1 min, priority 100 (high accuracy), max wait 10 min.
            mLocationRequest.setInterval(5 * 60000L)
            mLocationRequest.setFastestInterval(60000L)
            mLocationRequest.setPriority(100)
            // A max wait longer than the interval lets the provider hold fixes and deliver several
            // at once, for example two 5-minute fixes in one 10-minute batch, which is why a list
            // is handled.
            mLocationRequest.setMaxWaitTime(10 * 60000L)
            return mLocationRequest
        }

        fun createUpdatesPendingIntent(context: Context): PendingIntent {
            val intent = Intent(context, LocationUpdatesBroadcastReceiver::class.java)
            intent.action = "app.sytelio.service.action.PROCESS_UPDATES"
            val flag: Int
            // The location service adds the locations as extras, which an immutable PendingIntent
            // drops. FLAG_MUTABLE exists from API 31 (S), and before it PendingIntents are mutable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flag = PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                flag = PendingIntent.FLAG_UPDATE_CURRENT
            }
            // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls resolve to the same
            // PendingIntent with its extras replaced, rather than creating new ones.
            return PendingIntent.getBroadcast(context, 0, intent, flag)
        }
    }

    /**
     * A new bus is created with every receiver instance.
     */
    private val eventBus: EventBus = DefaultEventBus()

}
