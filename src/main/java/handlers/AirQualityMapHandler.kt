package handlers

/** The map's key and layer URLs, as the map config gives them. */
typealias AirQualityMapHandler = fc.MapConfigSink
