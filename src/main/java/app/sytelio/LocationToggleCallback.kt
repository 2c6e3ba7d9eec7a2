/*
 * Logs the method name and whatever value Flutter returns for the location_sensor_toggled call
 * sent by MainActivity.notifyLocationSensorToggled.
 */
package app.sytelio

import app.sytelio.common.Logger
import app.sytelio.common.MethodResult

class LocationToggleCallback: MethodResult("location_sensor_toggled") {
    override fun handleResult(value: Any?) {
        Logger.shared.logAnonymous("$methodName result: $value")
    }
}
