package app.alarm

/**
 * Pairs each alarm's intent action with its PendingIntent request code.
 */
enum class AlarmType(val action: String, val requestCode: Int) {
    SCHEDULE_POLLEN_DAILY_FORECAST_ALARM("SCHEDULE_POLLEN_DAILY_FORECAST_ALARM", 1010)
}
