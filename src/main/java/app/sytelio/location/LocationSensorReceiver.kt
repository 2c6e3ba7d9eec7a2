/*
 * Turns the platform's location-provider change broadcast into the app's own
 * location-sensor-toggled broadcast, but only while the app is in the foreground. There are two
 * routes to it. Instances of this receiver post the work to the main thread and then compare the
 * action ignoring case. A single shared receiver object, attached and detached per activity
 * through registerReceiver and unregisterReceiver, compares the action exactly and sends at once.
 */
package app.sytelio.location

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import app.sytelio.application.BrzApplication
import app.sytelio.common.Broadcasts
import app.sytelio.common.Logger

class LocationSensorReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            val mainHandler = Handler(Looper.getMainLooper())
            // The check runs later on the main looper, after onReceive has returned, so foreground
            // state is read at that point.
            mainHandler.post { handleProvidersChanged(intent, context) }
        } catch (e: Throwable) {
            Logger.shared.logException(TAG, "Unexpected Error posting to handler", e)
        }

    }

    companion object {
        private val TAG = LocationSensorReceiver::class.java.name

        private fun handleProvidersChanged(intent: Intent, context: Context) {
            try {
                val action = intent.action
                // A null action or any other action sends nothing; unlike the shared receiver,
                // this comparison ignores case.
                if (action != null && action.equals(LocationManager.PROVIDERS_CHANGED_ACTION, ignoreCase = true) && BrzApplication.instance.isInForeground)
                    Broadcasts.send("app.sytelio- LOCATION_SENSOR_TOGGLED", null, context.applicationContext)
            } catch (e: Throwable) {
                Logger.shared.logException(TAG, "Unexpected Error while trying to send android.location.PROVIDERS_CHANGED", e)
            }

        }

        /**
         * One instance lives in the companion, so unregisterReceiver passes the very object that
         * registerReceiver attached to the activity.
         */
        private val providersChangedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (LocationManager.PROVIDERS_CHANGED_ACTION == intent.action && BrzApplication.instance.isInForeground)
                    Broadcasts.send("app.sytelio- LOCATION_SENSOR_TOGGLED", null, context.applicationContext)
            }
        }

        fun registerReceiver(activity: Activity) {
            activity.registerReceiver(providersChangedReceiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
        }

        fun unregisterReceiver(activity: Activity) {
            try {
                // Android throws IllegalArgumentException when this receiver is not registered
                // with the activity, for example on a second call; that case is only printed.
                activity.unregisterReceiver(providersChangedReceiver)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }

        }
    }
}
