/*
 * Forwards the location-sensor-toggled broadcast to the live MainActivity by calling its
 * notifyLocationSensorToggled. Any other action is ignored.
 */
package app.sytelio.application

import android.content.Intent
import app.sytelio.MainActivity
import app.sytelio.common.Broadcasts

class LocationSensorListener : Broadcasts.BroadcastListener {
    override fun onBroadcast(intent: Intent, receiver: Broadcasts.ActionReceiver) {
        // Repeats the registered action as a guard. Nothing happens when no MainActivity is alive.
        if (intent.action == "app.sytelio- LOCATION_SENSOR_TOGGLED") {
            MainActivity.instance?.get()?.apply {
                notifyLocationSensorToggled()
            }
        }
    }
}
