// Stand-in for the BAQI and pollen API server (the app's app.sytelio.api.BaqiApiClient calls it).
// The real server cannot be had here; this one answers from the sample files on the class path
// (stubs/data/baqi_samples.csv, stubs/data/pollen_samples.json):
//   GET /v1/baqi?lat=..&lon=..&key=..         -> {"baqi":57,"latitude":..,"longitude":..}
//   GET /v1/pollen/today?lat=..&lon=..&key=.. -> {"date":"yyyy-MM-dd","forecasts":[...]}
// No key: 401. Missing or bad lat/lon: 400. Other paths: 404. Methods other than GET: 405.
package apiserver

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Listens on the loopback address; port 0 picks a free port (read it from [port] or [url]).
 */
class BaqiApiServer(port: Int = 0) {

    private class BaqiPoint(val name: String, val latitude: Double, val longitude: Double, val baqi: Int)

    private class PollenLevel(val category: String, val level: String, val isVisible: Boolean, val hasLevel: Boolean)

    private class PollenPoint(val name: String, val latitude: Double, val longitude: Double, val forecasts: List<PollenLevel>)

    private val gson = Gson()
    private val baqiPoints: List<BaqiPoint> = loadBaqiPoints()
    private val pollenPoints: List<PollenPoint> = loadPollenPoints()
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val port: Int get() = server.address.port
    val url: String get() = "http://localhost:$port"

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                respond(exchange, 500, mapOf("error" to e.toString()))
            }
        }
    }

    fun start() {
        server.start()
    }

    fun stop() {
        server.stop(0)
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (path != BAQI_PATH && path != POLLEN_PATH) {
            respond(exchange, 404, mapOf("error" to "unknown path $path"))
            return
        }
        if (exchange.requestMethod != "GET") {
            respond(exchange, 405, mapOf("error" to "only GET"))
            return
        }
        val query = parseQuery(exchange.requestURI.rawQuery)
        if (query["key"].isNullOrEmpty()) {
            respond(exchange, 401, mapOf("error" to "missing key"))
            return
        }
        val latitude = query["lat"]?.toDoubleOrNull()?.takeIf { it in -90.0..90.0 }
        val longitude = query["lon"]?.toDoubleOrNull()?.takeIf { it in -180.0..180.0 }
        if (latitude == null || longitude == null) {
            respond(exchange, 400, mapOf("error" to "lat and lon are required numbers"))
            return
        }
        if (path == BAQI_PATH) {
            respond(exchange, 200, mapOf("baqi" to baqiAt(latitude, longitude), "latitude" to latitude, "longitude" to longitude))
        } else {
            val nearest = pollenPoints.minBy { distanceKm(latitude, longitude, it.latitude, it.longitude) }
            respond(exchange, 200, mapOf("date" to LocalDate.now().toString(), "forecasts" to nearest.forecasts))
        }
    }

    /**
     * The nearest sample's BAQI when one is within [NEAR_KM]; else the inverse-distance-squared
     * weighted mean of the [NEIGHBOURS] nearest samples. Rounded and kept within 0..100.
     */
    private fun baqiAt(latitude: Double, longitude: Double): Int {
        val nearest = baqiPoints
            .map { it to distanceKm(latitude, longitude, it.latitude, it.longitude) }
            .sortedBy { it.second }
            .take(NEIGHBOURS)
        val (closest, closestKm) = nearest.first()
        val value = if (closestKm <= NEAR_KM) {
            closest.baqi.toDouble()
        } else {
            val weights = nearest.map { 1.0 / (it.second * it.second) }
            nearest.indices.sumOf { weights[it] * nearest[it].first.baqi } / weights.sum()
        }
        return value.roundToInt().coerceIn(0, 100)
    }

    private fun respond(exchange: HttpExchange, status: Int, body: Any) {
        val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun parseQuery(rawQuery: String?): Map<String, String> =
        rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            val name = pair.substringBefore('=')
            val value = pair.substringAfter('=', "")
            URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    /**
     * baqi_samples.csv: a header line, then name,latitude,longitude,baqi.
     */
    private fun loadBaqiPoints(): List<BaqiPoint> =
        readResource(BAQI_FILE).lines().drop(1).filter { it.isNotBlank() }.map { line ->
            val cells = line.split(',').map { it.trim() }
            BaqiPoint(cells[0], cells[1].toDouble(), cells[2].toDouble(), cells[3].toInt())
        }.also { require(it.isNotEmpty()) { "$BAQI_FILE has no samples" } }

    /**
     * pollen_samples.json: an array of {name, latitude, longitude, forecasts: [{category, level,
     * visible}]}. A level is 0..5 or null; hasLevel is whether it has one.
     */
    private fun loadPollenPoints(): List<PollenPoint> =
        JsonParser.parseString(readResource(POLLEN_FILE)).asJsonArray.map { element ->
            val point = element.asJsonObject
            val forecasts = point.getAsJsonArray("forecasts").map { forecastElement ->
                val forecast = forecastElement.asJsonObject
                val level = forecast.get("level")?.takeUnless { it.isJsonNull }?.asInt
                PollenLevel(
                    category = forecast.get("category").asString,
                    level = level?.toString() ?: "null",
                    isVisible = forecast.get("visible").asBoolean,
                    hasLevel = level != null
                )
            }
            PollenPoint(point.get("name").asString, point.get("latitude").asDouble, point.get("longitude").asDouble, forecasts)
        }.also { require(it.isNotEmpty()) { "$POLLEN_FILE has no samples" } }

    private fun readResource(name: String): String {
        val stream = BaqiApiServer::class.java.getResourceAsStream("/$name")
            ?: error("$name is not on the class path (stubs/data)")
        return stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    }

    companion object {
        const val BAQI_PATH = "/v1/baqi"
        const val POLLEN_PATH = "/v1/pollen/today"
        private const val BAQI_FILE = "baqi_samples.csv"
        private const val POLLEN_FILE = "pollen_samples.json"
        private const val NEIGHBOURS = 3
        private const val NEAR_KM = 1.0
        private const val EARTH_RADIUS_KM = 6371.0

        /**
         * Great-circle distance (haversine).
         */
        fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val dLat = Math.toRadians(lat2 - lat1)
            val dLon = Math.toRadians(lon2 - lon1)
            val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
            return 2 * EARTH_RADIUS_KM * asin(sqrt(a.coerceIn(0.0, 1.0)))
        }
    }
}

/**
 * Starts the server on args[0] (default 8089) and runs until the process is stopped.
 */
fun main(args: Array<String>) {
    val server = BaqiApiServer(args.firstOrNull()?.toIntOrNull() ?: 8089)
    server.start()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("BAQI API server listening on ${server.url}")
    Thread.currentThread().join()
}
