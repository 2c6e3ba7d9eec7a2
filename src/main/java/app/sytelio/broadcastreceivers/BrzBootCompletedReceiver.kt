/*
 * Re-arms the pollen daily alarm when a broadcast arrives, but only if the alarm is active; the
 * intent action is logged and not checked.
 */
package app.sytelio.broadcastreceivers

import app.alarm.AlarmScheduler
import app.alarm.PollenDailyAlarm
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import java.util.Calendar

class BrzBootCompletedReceiver : BroadcastReceiver() {
    companion object {
        private val TAG = BrzBootCompletedReceiver::class.simpleName!!
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "Boot received. action: " + intent.action)

        val alarm = PollenDailyAlarm()

        if (alarm.isActive) {
            // The stored trigger time, in epoch milliseconds, is wrapped in a Calendar because
            // computeNextTrigger takes one.
            val alarmTriggerTime = Calendar.getInstance()
            alarmTriggerTime.setTimeInMillis(alarm.triggerTime)
            AlarmScheduler.scheduleAlarm(context, alarm, AlarmScheduler.computeNextTrigger(alarmTriggerTime, true))
        }
    }
}
