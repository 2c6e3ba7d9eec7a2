/*
 * Holds a latitude and longitude pair and converts it to and from JSON with Gson. The JSON text
 * also serves as toString, and parse is the strict reader.
 */
package app.sytelio.bl

import androidx.annotation.Keep
import com.google.gson.Gson
import parsing.ParsingException

@Keep
class Coordinates(val latitude: Double, val longitude: Double) {
    companion object {
        private val TAG = Coordinates::class.java.simpleName

        fun fromJson(jsonString: String): Coordinates = Gson().fromJson(jsonString, Coordinates::class.java)

        /**
         * Like fromJson, but any failure, an empty text among them, is a ParsingException.
         */
        fun parse(jsonString: String): Coordinates = try {
            fromJson(jsonString)
        } catch (e: Exception) {
            // Keeps the rejected text in the message and the original exception as the cause.
            throw ParsingException("Not coordinates: $jsonString", e)
        }
    }

    fun toJson(): String = Gson().toJson(this)

    override fun toString(): String = toJson()
}
