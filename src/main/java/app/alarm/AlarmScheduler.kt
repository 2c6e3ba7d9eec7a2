/*
 * Schedules, cancels and times one broadcast alarm that is delivered to BrzAlarmReceiver, and
 * records its active flag and trigger time through the AlarmState it is given. Both scheduleAlarm
 * and cancelAlarm build their PendingIntent from the state's AlarmType action and request code, so
 * a cancel matches the alarm set earlier. scheduleAlarm cancels first and then picks an alarm
 * clock, an idle-allowed alarm or a plain RTC alarm, depending on the API level and exact-alarm
 * permission. computeNextTrigger turns an hour and minute into their next occurrence, and
 * nextDefaultTriggerTime applies it to the defaults in resources.
 */
package app.alarm

import android.app.Activity
import android.app.AlarmManager
import android.app.AlarmManager.AlarmClockInfo
import android.app.AlarmManager.RTC
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import app.sytelio.R
import app.sytelio.application.BrzApplication
import app.sytelio.broadcastreceivers.BrzAlarmReceiver
import app.sytelio.common.Logger
import java.util.Calendar
import java.util.Calendar.HOUR_OF_DAY
import java.util.Calendar.MILLISECOND
import java.util.Calendar.MINUTE
import java.util.Calendar.SECOND
import java.util.Calendar.getInstance
import kotlin.math.abs

object AlarmScheduler {

    private val TAG: String = AlarmScheduler::class.java.simpleName

    /**
     * From Android 12 (S) exact alarms depend on a permission the system reports; on older
     * versions this always returns true.
     */
    private fun canScheduleExact(alarmManager: AlarmManager): Boolean {
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
                alarmManager.canScheduleExactAlarms()
            }
            else -> {
                true
            }
        }
    }

    private fun createMutablePendingIntent(
        context: Context,
        alarmInfo: AlarmState,
        alarmIntent: Intent
    ): PendingIntent = PendingIntent.getBroadcast(
        context,
        alarmInfo.pendingIntentInfo.requestCode,
        alarmIntent,
        PendingIntent.FLAG_UPDATE_CURRENT
    )

    /**
     * The AlarmType action is set before wrapping so that intents built separately for scheduling
     * and cancelling compare equal. The system matches a PendingIntent by action, component and
     * request code.
     */
    private fun createPendingIntent(context: Context, alarmIntent: Intent, alarmInfo: AlarmState): PendingIntent {
        alarmIntent.action = alarmInfo.pendingIntentInfo.action
        return when {
            // FLAG_IMMUTABLE exists only from API 23, so older devices get FLAG_UPDATE_CURRENT
            // alone.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> createImmutablePendingIntent(context, alarmInfo, alarmIntent)
            else -> createMutablePendingIntent(context, alarmInfo, alarmIntent)
        }
    }

    private fun createImmutablePendingIntent(
        context: Context,
        alarmInfo: AlarmState,
        alarmIntent: Intent
    ): PendingIntent = PendingIntent.getBroadcast(

        context,
        alarmInfo.pendingIntentInfo.requestCode,
        alarmIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    /**
     * Sets today's date to the resource-defined default hour and minute, then moves it to the next
     * occurrence, so a default that has already passed today lands tomorrow.
     */
    private fun getDefaultAlarmCalendar(): Calendar {
        val context = BrzApplication.context
        val cal = getInstance()
        val alarmHour = context.resources.getInteger(R.integer.default_pollen_alarm_hour_of_day)
        val alarmMinute = context.resources.getInteger(R.integer.default_pollen_alarm_minute)
        cal[HOUR_OF_DAY] = alarmHour
        cal[MINUTE] = alarmMinute
        cal[SECOND] = 0
        cal[MILLISECOND] = 0

        val nextTriggerTime = computeNextTrigger(cal, false)
        cal.timeInMillis = nextTriggerTime

        return cal
    }

    private fun logAlarmTime(logResults: Boolean, triggerTime: Long) {
        if (logResults) {
            val cal = getInstance()
            cal.timeInMillis = triggerTime
            val alarmTime = cal.time
            Log.d(TAG, "alarm time: $alarmTime")
        }
    }

    val nextDefaultTriggerTime: Long
        get() {
            return getDefaultAlarmCalendar().timeInMillis
        }

    /**
     * Marks the alarm inactive in preferences before cancelling, whether or not the system had it
     * registered.
     */
    fun cancelAlarm(context: Context, alarm: AlarmState) {

        context.also {
            val alarmIntent = Intent(context, BrzAlarmReceiver::class.java)
            val pendingIntent = createPendingIntent(context, alarmIntent, alarm)
            alarm.isActive = false
            val alarmManager = it.getSystemService(Activity.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(pendingIntent)
        }
    }

    /**
     * Uses only the hour and minute of triggerAt and applies them to today, compared with the
     * current time truncated to the minute. For example, at 14:30:45 with 08:00 requested, the gap
     * is -6.5 h and the result is 08:00 tomorrow.
     */
    fun computeNextTrigger(triggerAt: Calendar, logResults: Boolean): Long {

        val alarmHour = triggerAt[HOUR_OF_DAY]
        val alarmMinute = triggerAt[MINUTE]
        val alarmTimeCal = Calendar.getInstance()
        alarmTimeCal[HOUR_OF_DAY] = alarmHour
        alarmTimeCal[MINUTE] = alarmMinute
        alarmTimeCal[SECOND] = 0
        alarmTimeCal[MILLISECOND] = 0

        val curTimeCal = Calendar.getInstance()
        curTimeCal[SECOND] = 0
        curTimeCal[MILLISECOND] = 0

        val judgeAt = curTimeCal.timeInMillis
        val millisGap = alarmTimeCal.timeInMillis - judgeAt

        // This only logs and does not change the result; because both calendars are set to today,
        // the gap normally stays within a day.
        if (abs(millisGap) > AlarmManager.INTERVAL_DAY) {
            Logger.shared.logError(
                TAG,
                "gap between current time and given calendar is greater than one day"
            )
        }

        val trigger = when {
            // A past time is pushed forward a fixed 24 hours. A zero gap, meaning the same minute
            // as now, returns the current minute rather than tomorrow.
            millisGap < 0 -> judgeAt + AlarmManager.INTERVAL_DAY + millisGap
            else -> judgeAt + millisGap
        }

        logAlarmTime(logResults, trigger)

        return trigger
    }

    fun scheduleAlarm(context: Context, alarm: AlarmState, triggerTime: Long) {

        context.also {

            val alarmManager = it.getSystemService(Activity.ALARM_SERVICE) as AlarmManager
            val alarmIntent = Intent(context, BrzAlarmReceiver::class.java)
            val pendingIntent = createPendingIntent(context, alarmIntent, alarm)

            // cancelAlarm sets isActive to false, so the alarm is marked active only after this
            // call.
            cancelAlarm(context, alarm)

            alarm.isActive = true
            alarm.triggerTime = triggerTime

            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> when {
                    // With exact permission, setAlarmClock fires at the exact time and shows as
                    // the user's next alarm. Without it, setAndAllowWhileIdle is inexact but may
                    // still fire while the device is idle.
                    canScheduleExact(alarmManager) -> {
                        val alarmClock = AlarmClockInfo(triggerTime, pendingIntent)
                        alarmManager.setAlarmClock(alarmClock, pendingIntent)
                    }
                    else -> {
                        alarmManager.setAndAllowWhileIdle(RTC, triggerTime, pendingIntent)
                    }
                }
                else -> {
                    // This indexed assignment calls AlarmManager.set with RTC, which does not wake
                    // a sleeping device.
                    alarmManager[RTC, triggerTime] = pendingIntent
                }
            }
        }
    }
}
