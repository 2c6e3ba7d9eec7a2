/*
 * Holds one alert (coordinate, timestamp, value) and saves the latest one as JSON in a
 * shared-preferences file, which previous() reads back through fromJson. The companion also keeps
 * an on/off flag in a second preferences file, "AlertService", cached in memory after its first
 * read. setEnabled writes that flag and clears BaqiAlertWorker's last-call value.
 */
package app.sytelio.service

import android.content.Context

import app.sytelio.BrzApplication

import com.google.android.gms.maps.model.LatLng

import org.json.JSONObject

class BaqiAlert (
  val locationCoordinate: LatLng,
  var timestamp: Long,
  val baqi: Int,
  ) {

  companion object {
    const val LAST_ALERT = "LAST_BAQI_ALERT"
    const val IS_ALERT_NOTIFICATIONS_ENABLED = "IS_ALERT_NOTIFICATIONS_ENABLED"

    /**
     * Stays null until isEnabled or setEnabled first runs. After that, isEnabled returns this
     * value and skips the preferences read.
     */
    var _isEnabled: Boolean? = null
    fun isEnabled(): Boolean {
      if (_isEnabled != null) return _isEnabled!!

      val c = BrzApplication.instance
      val sp = c.getSharedPreferences("AlertService", Context.MODE_PRIVATE)
      _isEnabled = sp.getBoolean(IS_ALERT_NOTIFICATIONS_ENABLED, false)

      return _isEnabled!!
    }

    /**
     * The cache is updated before the asynchronous apply(), so a later isEnabled sees the new
     * value at once.
     */
    fun setEnabled(isOn: Boolean) {
      _isEnabled = isOn
      val c = BrzApplication.instance
      val sp = c.getSharedPreferences("AlertService", Context.MODE_PRIVATE)
      sp.edit().putBoolean(IS_ALERT_NOTIFICATIONS_ENABLED, isOn).apply()

      // reset the worker's last call timestamp
      BaqiAlertWorker.lastCall = null
    }

    /** Retrieve the last sent/persisted alert */
    fun previous(): BaqiAlert? {
      val c = BrzApplication.shared()
      val sp = c?.getSharedPreferences("AlertServiceFile", Context.MODE_PRIVATE)
      // Yields null when there is no application. When nothing is stored, the default is returned
      // and fromJson maps it to null.
      val storedAlert = sp?.getString(LAST_ALERT, "") ?: return null
      return fromJson(storedAlert)
    }

    fun fromJson(jsonString: String): BaqiAlert? {
      if (jsonString.isEmpty()) return null

      // Malformed text, or a missing coordinate or timestamp key, throws JSONException. Only baqi
      // falls back to 0 through optInt.
      val jsonObject = JSONObject(jsonString)
      val matchLocation = jsonObject.getJSONObject("locationCoordinate")
      val lat = matchLocation.getDouble("latitude")
      val lng = matchLocation.getDouble("longitude")
      val locationCoordinate = LatLng(lat, lng)
      val timestamp: Long = jsonObject.getLong("timestamp")
      val baqi: Int = jsonObject.optInt("baqi")

      return BaqiAlert(locationCoordinate, timestamp, baqi)
    }
  }

  fun isValid(): Boolean {
    // For example, baqi 0 with timestamp 1 is valid, while baqi -1 or timestamp 0 is not.
    return baqi > -1 && timestamp > 0L
  }

  override fun toString(): String {
    return "timestamp: $timestamp - baqi: $baqi, @ location: '${locationCoordinate}'"
  }

  fun persist() {
    val c = BrzApplication.shared()
    val sp = c?.getSharedPreferences("AlertServiceFile", Context.MODE_PRIVATE)
    // Replaces any earlier saved alert under the same key. Does nothing when there is no
    // application.
    sp?.edit()?.putString(LAST_ALERT, toJsonString())?.apply()
  }

  private fun toJsonString(): String {
    // The key names must match those read in fromJson, or a saved alert cannot be read back.
    val jsonObject = JSONObject()

    // coordinate:
    jsonObject.put("locationCoordinate", JSONObject().apply {
      put("latitude", locationCoordinate.latitude)
      put("longitude", locationCoordinate.longitude)
    })

    jsonObject.put("baqi", baqi)
    jsonObject.put("timestamp", timestamp)
    return jsonObject.toString()
  }

  fun setNewTimestamp(updatedTimestamp: Long) {
    timestamp = updatedTimestamp
  }
}
