/*
 * Stores the user's units and BAQI samples in the app_settings file. Samples are saved as their
 * JSON and read back through BaqiSample.fromJson. getInstance always returns one shared object,
 * but every instance reads the same file. The language is the exception: it is written to
 * AppPreferences instead.
 */
package app.sytelio.settings

import android.content.Context
import android.content.SharedPreferences
import app.sytelio.application.BrzApplication
import app.sytelio.bl.Coordinates
import app.sytelio.common.isImperialCountry
import app.sytelio.dl.BaqiSample
import java.util.Locale

/**
 * The user's settings and the stored BAQI samples: the last one at the device's location, the
 * last one alerted, and one per tracked (widget) location.
 */
class AppSettings {
    companion object {
        private val shared = AppSettings()

        fun getInstance(): AppSettings = shared
    }

    private val preferences: SharedPreferences
        get() = BrzApplication.context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    private fun readSample(key: String): BaqiSample? = preferences.getString(key, null)?.let { BaqiSample.fromJson(it) }

    private fun saveSample(key: String, sample: BaqiSample) = preferences.edit().putString(key, sample.toJson()).apply()

    /**
     * Coordinates 52.52 and 13.4 give tracked_52.52,13.4, so a read finds a sample only for
     * exactly the same doubles.
     */
    private fun trackedKey(coordinates: Coordinates) = "tracked_${coordinates.latitude},${coordinates.longitude}"

    fun defaultDegreesUnits(): TemperatureUnit =
        if (Locale.getDefault().isImperialCountry()) TemperatureUnit.FAHRENHEIT else TemperatureUnit.CELSIUS

    /**
     * saveDegreesUnits stores the enum name, which valueOf reads back; when nothing is stored, the
     * locale decides.
     */
    fun getDegreesUnits(): TemperatureUnit =
        preferences.getString("degrees_units", null)?.let { TemperatureUnit.valueOf(it) } ?: defaultDegreesUnits()

    fun saveDegreesUnits(unit: TemperatureUnit) = preferences.edit().putString("degrees_units", unit.name).apply()

    fun setLanguage(lang: String) {
        AppPreferences().userLanguage = lang
    }

    fun getLastBaqi(): BaqiSample? = readSample("last_baqi")

    fun saveLastBaqi(sample: BaqiSample) = saveSample("last_baqi", sample)

    val lastBaqiAlert: BaqiSample? get() = readSample("last_baqi_alert")

    fun saveLastBaqiAlert(sample: BaqiSample) = saveSample("last_baqi_alert", sample)

    /**
     * Only the two samples for the device are removed; samples of tracked locations stay.
     */
    fun clearBaqi() = preferences.edit().remove("last_baqi").remove("last_baqi_alert").apply()

    /**
     * The stored sample of a tracked location, or an empty one (no BAQI, INVALID) to be fetched.
     */
    fun getOrCreateSample(coordinates: Coordinates): BaqiSample =
        readSample(trackedKey(coordinates)) ?: BaqiSample(-1, coordinates, 0L)

    /**
     * Keyed by the sample's own location, so getOrCreateSample with those coordinates reads it
     * back.
     */
    fun saveTrackedLocation(sample: BaqiSample) = saveSample(trackedKey(sample.location), sample)
}
