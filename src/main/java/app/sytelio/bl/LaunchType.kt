/*
 * Names where an app launch came from: a default start, notifications or widgets.
 */
package app.sytelio.bl

import androidx.annotation.Keep

@Keep
enum class LaunchType {
    DEFAULT,
    BAQI_NOTIFICATION,
    POLLEN_DAILY_FORECAST_NOTIFICATION,
    APP_WIDGET,
    APP_WIDGET_CONFIG,
    FIRE_NOTIFICATION
}
