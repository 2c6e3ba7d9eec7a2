/*
 * Fetches the BAQI and today's pollen forecast for a coordinate with HTTP GET. Both public calls
 * go through request. It builds the keyed URL on the caller's thread, runs get and a call-specific
 * parse on the background thread, and posts the outcome to the main looper. Only a 200 answer
 * whose body parses yields a value.
 */
package app.sytelio.api

import android.os.Handler
import android.os.Looper
import app.forecast.DailyForecast
import app.sytelio.R
import app.sytelio.application.BrzApplication
import app.sytelio.common.Logger
import app.sytelio.settings.ApiKey
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Client of the BAQI and pollen API server.
 * Requests run one at a time on a single background thread; every callback is invoked exactly
 * once, on the main thread, with null on any failure (unreachable server, a status other than 200,
 * a malformed answer).
 */
object BaqiApiClient {

    private val TAG: String = BaqiApiClient::class.java.simpleName

    /**
     * Used for both the connect timeout and the read timeout.
     */
    private const val TIMEOUT_MILLIS = 5_000
    /**
     * ApiKey looks this up as the string resource api_key_sytelio.
     */
    private const val API_KEY_NAME = "sytelio"

    private val gson = Gson()

    /**
     * Daemon, so a pending request never keeps the process alive.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "BaqiApiClient").apply { isDaemon = true }
    }

    /**
     * Volatile because baseUrl may be set on one thread and read on whichever thread calls a
     * fetch. Two first readers may both load the resource, and both get the same value.
     */
    @Volatile
    private var configuredBaseUrl: String? = null

    /**
     * The server's base URL, such as http://localhost:8089 (a trailing slash is dropped). Read from
     * R.string.sytelio_api_base_url at first use unless set before.
     */
    var baseUrl: String
        get() = configuredBaseUrl
            ?: BrzApplication.shared.getString(R.string.sytelio_api_base_url).also { configuredBaseUrl = it }
        set(value) {
            configuredBaseUrl = value
        }

    /**
     * The body of GET /v1/baqi.
     */
    private class BaqiResponse(val baqi: Int? = null)

    fun fetchBaqi(latitude: Double, longitude: Double, callback: (baqi: Int?) -> Unit) {
        /**
         * A body without a baqi field leaves it null, which request logs as malformed.
         */
        request("/v1/baqi", latitude, longitude, callback) { body ->
            gson.fromJson(body, BaqiResponse::class.java)?.baqi
        }
    }

    fun fetchTodayPollenForecast(
        latitude: Double, longitude: Double, callback: (forecast: DailyForecast?) -> Unit
    ) {
        request("/v1/pollen/today", latitude, longitude, callback) { body ->
            // A forecast must be an object with a "forecasts" array; anything else is malformed.
            val json = JsonParser.parseString(body)
            // Checked first because Gson would turn an object lacking forecasts into one with an
            // empty list. Text that is not JSON makes parseString throw, and request logs that as
            // a failure.
            if (json.isJsonObject && json.asJsonObject.get("forecasts")?.isJsonArray == true) {
                gson.fromJson(json, DailyForecast::class.java)
            } else {
                null
            }
        }
    }

    /**
     * The URL is built (and checked) on the calling thread; the GET and the parsing run on the
     * executor.
     * A parse that returns null is logged as a malformed answer.
     */
    private fun <T> request(
        path: String, latitude: Double, longitude: Double,
        callback: (T?) -> Unit, parse: (body: String) -> T?
    ) {
        // If URI or toURL rejects the built text, the callback gets null and the executor is never
        // used.
        val url = try {
            buildUrl(path, latitude, longitude)
        } catch (e: Exception) {
            // The exception's message may quote the URL, which carries the key.
            Logger.logError(TAG, "GET $path: no request made (${e.javaClass.simpleName})")
            answer(callback, null)
            return
        }

        executor.execute {
            // A non-200 status makes get return null, which skips parse, so the answer is not
            // logged a second time as malformed.
            val result = try {
                get(path, url)?.let { body ->
                    parse(body).also { if (it == null) Logger.logError(TAG, "GET $path: malformed answer") }
                }
            } catch (e: Exception) {
                Logger.logError(TAG, "GET $path failed: $e")
                null
            }
            answer(callback, result)
        }
    }

    private fun <T> answer(callback: (T?) -> Unit, result: T?) {
        // Posting even the early failure keeps the callback from running inside the caller's own
        // call.
        Handler(Looper.getMainLooper()).post { callback(result) }
    }

    private fun buildUrl(path: String, latitude: Double, longitude: Double): URL {
        // Encoding keeps characters such as & or + in the key from breaking the query.
        val key = URLEncoder.encode(ApiKey.secretFor(API_KEY_NAME), "UTF-8")
        // trimEnd drops trailing slashes so the path adds exactly one. Coordinates appear as
        // Double.toString gives them, such as 52.52.
        return URI("${baseUrl.trimEnd('/')}$path?lat=$latitude&lon=$longitude&key=$key").toURL()
    }

    /**
     * Returns the body of a 200 answer, or null (logged) for any other status. The URL is not
     * logged, as it carries the key.
     */
    private fun get(path: String, url: URL): String? {
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            connection.setRequestProperty("Accept", "application/json")
            // Reading responseCode sends the request, so the method, timeouts and header above
            // must be set first.
            val status = connection.responseCode
            if (status != HttpURLConnection.HTTP_OK) {
                Logger.logError(TAG, "GET $path answered $status")
                return null
            }
            return connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }
}
