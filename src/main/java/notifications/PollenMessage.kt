/*
 * Shows today's pollen notification. It takes the device location from the last stored BAQI
 * sample, fetches today's forecast, formats it and hands it to the notification manager, then
 * records the day's message id in AppPreferences. The fetch callback runs on the main thread, and
 * the id is written only after a notification has been shown.
 */
package notifications

import alerts.NotificationsManager
import app.pollen.PollenNotificationFormatter
import app.sytelio.api.BaqiApiClient
import app.sytelio.common.AppEnvironment
import app.sytelio.common.Logger
import app.sytelio.settings.AppPreferences
import app.sytelio.settings.AppSettings

/**
 * Today's pollen forecast notification. Its id is the date, so one message is shown a day.
 */
class PollenMessage {
    private val tag = PollenMessage::class.java.simpleName

    /**
     * Changes only when AppEnvironment.currentDateString changes, so every call on the same day
     * gives the same id.
     */
    fun getMessageId(): String = "pollen_daily_forecast_${AppEnvironment.currentDateString}"

    /**
     * Fetches today's forecast at the device's last location and shows it. Without a location, a
     * forecast or a message, nothing is shown.
     */
    fun showNotification() {
        val location = AppSettings.getInstance().getLastBaqi()?.location
        if (location == null) {
            Logger.logError(tag, "No device location for the pollen forecast")
            return
        }
        BaqiApiClient.fetchTodayPollenForecast(location.latitude, location.longitude) { forecast ->
            val message = forecast?.let { PollenNotificationFormatter().buildMessage(it) } ?: ""
            if (message.isBlank()) {
                Logger.logError(tag, "No pollen forecast message for today")
            } else {
                NotificationsManager.instance.showPollenForecast(message)
                AppPreferences().setLastPollenMessageId(getMessageId())
            }
        }
    }
}
