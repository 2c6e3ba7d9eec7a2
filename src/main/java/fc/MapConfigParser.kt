/*
 * Copies string settings from an untyped config map into a MapConfigSink, skipping any key that is
 * absent or null.
 */
package fc

class MapConfigParser {
    companion object {
        fun parseInto(o: Any?, sink: MapConfigSink) {
            // The casts throw if the input is not a map or a present value is not a String.
            val map = o as Map<*, *>
            (map["sytelioKey"] as String?)?.let(sink::updateApiKey)
            (map["airQualityTilesUrl"] as String?)?.let(sink::updateAirQualityTilesUrl)
            (map["airQualityRoadsVectorUrl"] as String?)?.let(sink::updateAirQualityRoadsVectorUrl)
            (map["firesVectorUrl"] as String?)?.let(sink::updateFiresVectorUrl)
        }
    }
}
