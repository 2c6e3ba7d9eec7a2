/*
 * Models a saved place, converts it to and from JSON with Gson, and builds its display label.
 */
package app.sytelio.bl

import androidx.annotation.Keep
import com.google.gson.Gson

@Keep
class BrzPlace (
    val coordinates: Coordinates,
    val name: String = "",
    val addressDescription: String = "",
    val city: String = "N/A",
    val country: String = "N/A",
    val order: Int = 0
) {
    /**
     * Adds the city only if it is neither empty nor "N/A": "Park" in "Rome" shows "Park, Rome".
     */
    fun getDisplayString() = name + if (city.isNotEmpty() && city != "N/A") ", ${city}" else ""

    fun toJson(): String = Gson().toJson(this)

    companion object {
        private val TAG = BrzPlace::class.java.simpleName

        fun fromJson(jsonString: String): BrzPlace = Gson().fromJson(jsonString, BrzPlace::class.java)
    }
}
