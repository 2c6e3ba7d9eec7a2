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
import app.sytelio.events.LocationEvent
import app.sytelio.events.LocationEventType
import app.sytelio.eventbus.DefaultStorage
import app.sytelio.eventbus.EventBus
import app.sytelio.state.AppStateHolder
import app.location.LocationHelper
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult

class LocationUpdatesBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        try {
            // Only the action set by createUpdatesPendingIntent is handled, and other intents are
            // dropped.
            if ("app.sytelio.service.action.PROCESS_UPDATES" == intent.action) {
                val mainHandler = Handler(Looper.getMainLooper())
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
                // Updates that arrive while the app is neither in the foreground nor active are
                // discarded, and no event is posted.
                if (BrzApplication.getForegroundInstance().isInForeground || AppStateHolder.isAppActive()) {
                    val locationResult = LocationResult.extractResult(intent)
                    // A missing or empty result skips the location handler but still posts
                    // LOCATION_UPDATED.
                    if (locationResult != null && !locationResult.locations.isEmpty()) {
                        val locations = locationResult.locations
                        LocationHelper.getInstance().handleLocationUpdate(locations)
                    }
                    receiver.eventBus.post(LocationEvent(LocationEventType.LOCATION_UPDATED))
                }
            } catch (e: Throwable) {
                Logger.shared.logException(TAG, "Unexpected Error while trying to send ACTION_PROCESS_UPDATES", e)
            }

        }
        fun createLocationRequest(): LocationRequest {
            val mLocationRequest = LocationRequest()
            // 5 * 60000 = 300000; the calls below pass 60000, 100 and 10 * 60000 = 600000.
            mLocationRequest.S1(5 * 60000L)
            mLocationRequest.R1(60000L)
            mLocationRequest.U1(100)
            mLocationRequest.T1(10 * 60000L)
            return mLocationRequest
        }

        fun createUpdatesPendingIntent(context: Context): PendingIntent {
            val intent = Intent(context, LocationUpdatesBroadcastReceiver::class.java)
            intent.action = "app.sytelio.service.action.PROCESS_UPDATES"
            val flag: Int
            // FLAG_IMMUTABLE exists from API 23 (M), so older versions get only
            // FLAG_UPDATE_CURRENT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flag = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                flag = PendingIntent.FLAG_UPDATE_CURRENT
            }
            // The fixed request code 0 and the same action return the same PendingIntent on every
            // call, and FLAG_UPDATE_CURRENT refreshes it instead of creating another.
            return PendingIntent.getBroadcast(context, 0, intent, flag)
        }
    }

    private val eventBus: EventBus = DefaultStorage()

}
