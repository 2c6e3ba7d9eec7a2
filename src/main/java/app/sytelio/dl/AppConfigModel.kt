/*
 * Stores app configuration flags, now just whether the map colors info dialog was shown, and
 * writes them as JSON with one shared Gson.
 */
package app.sytelio.dl

import androidx.annotation.Keep
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import app.sytelio.common.DateAdapter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@Keep
data class AppConfigModel(val didShowMapColorsInfoDialog: Boolean = false) {
    companion object {
        private val TAG: String = AppConfigModel::class.java.simpleName

        private var gson: Gson

        init {
            val gsonBuilder = GsonBuilder()
            val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH)
            // The pattern prints Z as a literal, so the format must use UTC for the Date text to
            // be right.
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")

            gsonBuilder.registerTypeAdapter(Date::class.java, DateAdapter(dateFormat))
            gson = gsonBuilder.create()
        }
    }

    fun toJson(): String = gson.toJson(this)
}
