package app.sytelio.events

/**
 * An analytics event, sent to Flutter under its name.
 */
open class FetchEvent(val eventName: String) {
    constructor(mode: FetchMode) : this(mode.name.lowercase())
}

enum class FetchMode {
    BACKGROUND_LOCATION_FETCH_WITH_SENSOR,
    BACKGROUND_LOCATION_FETCH_WITHOUT_SENSOR,
    BAQI_ALERT_NOTIFICATION_SHOWN,
    POLLEN_DAILY_FORECAST_NOTIFICATION_SCHEDULED,
    USER_REMOVED_WIDGET
}
