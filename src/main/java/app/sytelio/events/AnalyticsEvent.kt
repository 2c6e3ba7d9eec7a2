/*
 * Names analytics events. A type's event name is its enum name lowercased, so
 * BAQI_ALERT_NOTIFICATION_SHOWN gives baqi_alert_notification_shown.
 */
package app.sytelio.events

/**
 * An analytics event, sent to Flutter under its name.
 */
open class AnalyticsEvent(val eventName: String) {
    constructor(type: AnalyticsEventType) : this(type.name.lowercase())
}

enum class AnalyticsEventType {
    BACKGROUND_LOCATION_FETCH_WITH_SENSOR,
    BACKGROUND_LOCATION_FETCH_WITHOUT_SENSOR,
    BAQI_ALERT_NOTIFICATION_SHOWN,
    POLLEN_DAILY_FORECAST_NOTIFICATION_SCHEDULED,
    USER_REMOVED_WIDGET
}
