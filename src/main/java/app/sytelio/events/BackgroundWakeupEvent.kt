/*
 * Makes an analytics event from a wakeup type by lowercasing its name, so LOCATION_UPDATED gives
 * location_updated.
 */
package app.sytelio.events

class BackgroundWakeupEvent(val type: BackgroundWakeupEventType) : AnalyticsEvent(type.name.lowercase())

enum class BackgroundWakeupEventType {
    LOCATION_UPDATED,
    BAQI_ALERT_WORKER_EXECUTED,
    POLLEN_DAILY_FORECAST_ALARM_FIRED,
    PUSH_NOTIFICATION_RECEIVED,
    SILENT_PUSH_RECEIVED
}
