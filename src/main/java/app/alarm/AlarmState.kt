/*
 * Stores one alarm's active flag and trigger time in AppPreferences under keys supplied by each
 * subclass, while its AlarmType supplies the PendingIntent action and request code.
 */
package app.alarm

import app.sytelio.settings.AppPreferences

sealed class AlarmState(
    private val activeKey: String,
    private val triggerTimeKey: String,
    val pendingIntentInfo: AlarmType
) {

    private val preferences = AppPreferences()

    var triggerTime: Long
        get() = preferences.getAlarmTriggerTime(triggerTimeKey)
        set(value) = preferences.setAlarmTriggerTime(triggerTimeKey, value)

    var isActive: Boolean
        get() = preferences.isAlarmEnabled(activeKey)
        set(value) = preferences.setAlarmEnabled(activeKey, value)
}
