/*
 * Gathers app-wide helpers in a companion object: resources built for the stored user language,
 * mapping of an AQI value to a level index and a capitalized label from AirQualityLabels, and
 * checks for build type, emulator and main thread. Several helpers branch on isDebugBuild, which
 * reads a private flag.
 */
package app.sytelio.common

import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Looper
import android.widget.Toast
import app.sytelio.MainActivity
import app.sytelio.application.BrzApplication
import app.sytelio.settings.AppPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AppEnvironment {

    companion object {

        private val instance = AppEnvironment()

        /**
         * Computed once, when the companion is initialized, from Environment.resolve().
         */
        val isProduction: Boolean =
            Environment.resolve() == Environment.PRODUCTION

        private val debugFlag: Boolean = true

        val localizedResources: Resources
            get() {
                //check preferences
                val currentLanguage = AppPreferences().userLanguage
                val locale = Locale(currentLanguage)
                val context = BrzApplication.context
                var configuration: Configuration? = context.resources.configuration
                // Copies the configuration before setting the locale so the application's own
                // configuration object is left unchanged; each read builds a new configuration
                // context.
                configuration = Configuration(configuration)
                configuration.setLocale(locale)
                return context.createConfigurationContext(configuration).resources
            }


        val isDebugBuild: Boolean
            get() = debugFlag

        fun showToast(toastMessage: String) {
            if (isDebugBuild) {
                return
            }
            MainActivity.instance?.get()?.let { activity -> Toast.makeText(activity, toastMessage, Toast.LENGTH_LONG).show() }
        }


        /**
         * Retrieves air quality label for AQI
         */
        fun getAqiLabel(baqi: Int): String {
            val level = getAqiLevel(baqi)
            // The level indexes the levels array, e.g. 85 gives level 4, "excellent", returned as
            // "Excellent"; a value with no level gives an empty string.
            val result = if (level != null) AirQualityLabels.getLevels().getOrNull(level) as String? ?: "" else ""
            return result.capitalize()
        }


        /**
         * Retrieves air quality level for AQI
         */
        fun getAqiLevel(baqi: Int): Int? {
            var result: Int? = null
            if (baqi in 0..100) {
                // The ranges overlap at their ends and when takes the first match, so 80 gives 4,
                // 60 gives 3 and 20 gives 1; anything outside 0..100 stays null.
                result = when (baqi) {
                    in 80..100 -> 4
                    in 60..80 -> 3
                    in 40..60 -> 2
                    in 20..40 -> 1
                    in 0..20 -> 0
                    else -> null
                }
            }
            return result
        }

        val isMainThread: Boolean
            get() = Looper.myLooper() == Looper.getMainLooper()

        fun isEmulator(): Boolean {
            return if (isDebugBuild) {
                false
            } else {
                val fingerprint: String? = Build.FINGERPRINT
                fingerprint != null && (fingerprint.contains("generic") || fingerprint.contains("google/sdk") || Build.DISPLAY.startsWith("sdk_google_phone_"))
            }
        }

        val currentDateString: String
            get() = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
    }


}
