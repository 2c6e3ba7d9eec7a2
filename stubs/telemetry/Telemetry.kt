// Stand-in for Mapbox's telemetry switch, under the name the app calls it: whether the SDK may
// send usage events (on until turned off).
package telemetry

object Telemetry {
    var enabled = true
        private set

    fun setTelemetryEnabled(enabled: Boolean) { this.enabled = enabled }
}
