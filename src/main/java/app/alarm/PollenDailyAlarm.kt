package app.alarm

/**
 * Gives the pollen forecast alarm its own preference keys and alarm type.
 */
class PollenDailyAlarm : AlarmState(

    activeKey = "pollen_daily_alarm_is_active",
    triggerTimeKey = "pollen_daily_alarm_trigger_time",
    pendingIntentInfo = AlarmType.SCHEDULE_POLLEN_DAILY_FORECAST_ALARM
)
