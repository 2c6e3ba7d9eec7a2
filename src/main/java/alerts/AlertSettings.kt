/*
 * Stores the app's alert switches as booleans in the alert_settings preferences, each read with a
 * default of false. Setters write through apply, so a read right after sees the new value from
 * memory while the disk write follows. Only the pollen switch has a side effect: it also schedules
 * or cancels the daily alarm.
 */
package alerts

import android.content.Context
import app.alarm.AlarmScheduler
import app.alarm.PollenDailyAlarm
import app.sytelio.application.BrzApplication

/**
 * The user's alert switches. All are off until Flutter turns them on.
 */
object AlertSettings {
    private val preferences get() = BrzApplication.context.getSharedPreferences("alert_settings", Context.MODE_PRIVATE)

    private fun isOn(key: String) = preferences.getBoolean(key, false)

    private fun setOn(key: String, isOn: Boolean) = preferences.edit().putBoolean(key, isOn).apply()

    /**
     * Reads the same key that setBaqiAlertsEnabled writes.
     */
    fun isAlertNotificationsEnabled(): Boolean = isOn("baqi_alerts_enabled")

    fun setBaqiAlertsEnabled(isOn: Boolean) = setOn("baqi_alerts_enabled", isOn)

    fun isBackgroundBaqiEnabled(): Boolean = isOn("background_baqi_enabled")

    fun setBackgroundBaqiEnabled(isOn: Boolean) = setOn("background_baqi_enabled", isOn)

    fun isPollenDailyNotificationsEnabled(): Boolean = isOn("pollen_daily_alerts_enabled")

    /**
     * On schedules the daily pollen alarm at its next default time, off cancels it.
     */
    fun setPollenDailyAlertsEnabled(context: Context, isOn: Boolean) {
        // The switch is saved before the alarm changes, so anything reading it during scheduling
        // already sees the new value.
        setOn("pollen_daily_alerts_enabled", isOn)
        val alarm = PollenDailyAlarm()
        if (isOn) {
            AlarmScheduler.scheduleAlarm(context, alarm, AlarmScheduler.nextDefaultTriggerTime)
        } else {
            AlarmScheduler.cancelAlarm(context, alarm)
        }
    }
}
