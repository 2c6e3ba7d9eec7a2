package app.sytelio.events

class LocationEvent(val type: LocationEventType) : FetchEvent(type.name.lowercase())

enum class LocationEventType {
    LOCATION_UPDATED,
    BAQI_ALERT_WORKER_EXECUTED,
    POLLEN_DAILY_FORECAST_ALARM_FIRED,
    PUSH_NOTIFICATION_RECEIVED,
    SILENT_PUSH_RECEIVED
}
