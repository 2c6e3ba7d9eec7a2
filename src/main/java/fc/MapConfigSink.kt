package fc

/**
 * Called only with non-null strings, at most once per parse.
 */
interface MapConfigSink {
    fun setSytelioKey(v: String)
    fun setAirQualityTilesUrl(v: String)
    fun setAirQualityRoadsVectorUrl(v: String)
    fun setFiresVectorUrl(v: String)
}
