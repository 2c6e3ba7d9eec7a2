/*
 * Keeps the app's general values in the app_preferences file, and each accessor reads or writes
 * one key, writing with apply. Every AppPreferences instance reaches the same file, so a new
 * instance made for each call sees the same values.
 */
package app.sytelio.settings

import android.content.Context
import android.content.SharedPreferences
import app.sytelio.application.BrzApplication
import java.util.Locale

/**
 * The app's general preferences: language, the last pollen message and the alarms' state.
 */
class AppPreferences {
    private val preferences: SharedPreferences
        get() = BrzApplication.context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)

    /**
     * The language Flutter last set, else the device's.
     */
    var userLanguage: String
        get() = preferences.getString("user_language", null) ?: Locale.getDefault().language
        set(value) = preferences.edit().putString("user_language", value).apply()

    fun getLastPollenMessageId(): String? = preferences.getString("last_pollen_message_id", null)

    fun setLastPollenMessageId(id: String) = preferences.edit().putString("last_pollen_message_id", id).apply()

    /**
     * Returns 0 for a key never written. The caller chooses the key names.
     */
    fun getAlarmTriggerTime(key: String): Long = preferences.getLong(key, 0L)

    fun setAlarmTriggerTime(key: String, value: Long) = preferences.edit().putLong(key, value).apply()

    fun isAlarmEnabled(key: String): Boolean = preferences.getBoolean(key, false)

    fun setAlarmEnabled(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()

    /**
     * Removes every key, the language included, so userLanguage then falls back to the device's
     * language.
     */
    fun clearAll() = preferences.edit().clear().apply()
}
