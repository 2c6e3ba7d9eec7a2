/*
 * Receives map settings one at a time: the API key, layer URLs and UI margins.
 */
package fc

interface MapConfigSink {
    fun updateApiKey(v: String)
    fun updateAirQualityTilesUrl(v: String)
    fun updateAirQualityRoadsVectorUrl(v: String)
    fun updateFiresVectorUrl(v: String)
    fun updateUiMargins(left: Int, bottom: Int)
}
