package app.sytelio.bl

import androidx.annotation.Keep
import com.google.gson.Gson

@Keep
class Coordinates(val latitude: Double, val longitude: Double) {
    companion object {
        private val TAG = Coordinates::class.java.simpleName

        fun fromJson(jsonString: String): Coordinates = Gson().fromJson(jsonString, Coordinates::class.java)
    }

    fun toJson(): String = Gson().toJson(this)

    /**
     * The string form is the JSON, so logs show {"latitude":…,"longitude":…}.
     */
    override fun toString(): String = toJson()
}
