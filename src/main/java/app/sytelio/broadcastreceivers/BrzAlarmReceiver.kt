package app.sytelio.broadcastreceivers

import app.alarm.AlarmScheduler
import app.alarm.PollenDailyAlarm
import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import app.sytelio.common.Logger
import app.sytelio.eventbus.DefaultEventBus
import app.sytelio.eventbus.EventBus
import app.sytelio.events.BackgroundWakeupEvent
import app.sytelio.events.BackgroundWakeupEventType
import notifications.PollenMessage
import app.sytelio.settings.AppPreferences

class BrzAlarmReceiver : BroadcastReceiver() {
    companion object {
        private val TAG = BrzAlarmReceiver::class.simpleName!!
    }

    private val dispatcher: EventBus = DefaultEventBus()

    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "Alarm received. action: " + intent.action)

        val alarm = PollenDailyAlarm()
        val alarmPendingIntentInfo = alarm.pendingIntentInfo

        // Only the pollen daily alarm's action is handled. Any other action is ignored.
        if (intent.action == alarmPendingIntentInfo.action) {
            // This event is posted even when the alarm is no longer active.
            dispatcher.post(BackgroundWakeupEvent(BackgroundWakeupEventType.POLLEN_DAILY_FORECAST_ALARM_FIRED))
            if (alarm.isActive) {
                val pollenMessage = PollenMessage()
                // The next day's alarm is set before the notification is shown, so it is scheduled
                // even if showing fails. Fired at its own minute, the default time is still now, so
                // the next day's alarm is a day later.
                AlarmScheduler.scheduleAlarm(context, alarm,
                    AlarmScheduler.nextDefaultTriggerTime.let { if (it <= System.currentTimeMillis()) it + AlarmManager.INTERVAL_DAY else it })
                // Only one pollen notification per day
                if (AppPreferences().getLastPollenMessageId() != pollenMessage.getMessageId()) {
                    pollenMessage.showNotification()
                } else {
                    Logger.logAnonymous("Will not show pollen daily forecast notification because it was " +
                                        "already shown today")
                }
            }
        }
    }
}
