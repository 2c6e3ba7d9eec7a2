/*
 * Records a BAQI value at a location with its capture time, converts it to and from Gson JSON, and
 * rates its freshness by age.
 */
package app.sytelio.dl

import androidx.annotation.Keep
import app.sytelio.bl.Coordinates
import com.google.gson.Gson
import com.google.gson.JsonParseException
import app.sytelio.common.Logger
import app.sytelio.settings.FreshnessThreshold

@Keep
data class BaqiSample(val baqi: Int,
                      val location: Coordinates,
                      val timestamp: Long = System.currentTimeMillis()) {

    companion object {
        private val TAG = BaqiSample::class.java.simpleName

        /**
         * Returns null on malformed JSON; other exceptions propagate.
         */
        fun fromJson(jsonString: String): BaqiSample? {
            return try {
                Gson().fromJson(jsonString, BaqiSample::class.java)
            } catch (e: JsonParseException) {
                Logger.logThrowable(TAG, e)
                null
            }
        }
    }

    /**
     * Age is recomputed on each read and tested against UPDATED first, then OUTDATED; a timestamp
     * in the future gives a negative age and so UPDATED.
     */
    val status: FreshnessThreshold get() {
        val age = System.currentTimeMillis() - timestamp
        return when {
            age < FreshnessThreshold.UPDATED.getThreshold() -> FreshnessThreshold.UPDATED
            age < FreshnessThreshold.OUTDATED.getThreshold() -> FreshnessThreshold.OUTDATED
            else -> FreshnessThreshold.INVALID
        }
    }

    override fun hashCode(): Int = (baqi*31 + location.hashCode())*31 + timestamp.hashCode()

    /**
     * Never throws: a failed serialization is logged and yields "{}".
     */
    fun toJson(): String {
        return try {
            Gson().toJson(this)
        } catch (e: Exception) {
            Logger.logThrowable(TAG, e)
            "{}"
        }
    }
}
