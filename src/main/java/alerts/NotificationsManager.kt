/*
 * Posts Android notifications on three channels: air-quality alerts, pollen forecasts and push
 * messages. showBaqiAlert, handleRemoteMessage and showPollenForecast each pick a channel, a
 * launch type and the text, then call showNotification. showNotification builds an intent to
 * MainActivity, wraps it in a pending intent keyed by the channel's request code, and posts it
 * under the channel's notification id. For air quality, the last alerted sample is read from and
 * written back to AppSettings, and that sample drives the one-hour and trend rules in
 * BaqiAlertMessageBuilder.
 */
package alerts

import app.sytelio.eventbus.DefaultEventBus
import app.sytelio.eventbus.EventBus
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import app.sytelio.MainActivity
import app.sytelio.R
import app.sytelio.application.BrzApplication
import app.sytelio.bl.LaunchType
import app.sytelio.dl.BaqiSample
import app.sytelio.notifications.AppAlertChannel
import com.google.firebase.messaging.RemoteMessage
import app.sytelio.common.AppEnvironment
import app.sytelio.common.Logger
import app.sytelio.common.AirQualityLabels.translate
import app.sytelio.events.AnalyticsEvent
import app.sytelio.events.AnalyticsEventType
import alerts.AlertSettings
import app.sytelio.settings.AppSettings

class NotificationsManager {
    private val tag = NotificationsManager::class.java.simpleName
    private val aqAlertsChannelId: String = "SyteLioAqAlerts"
    /**
     * The id string is used both to register the channel and in NotificationCompat.Builder, so the
     * two must match for a notification to reach this channel.
     */
    private val aqAlertsChannel: AppAlertChannel = AppAlertChannel(1001, 1001, aqAlertsChannelId, aqAlertsChannelId, "Air Quality Alerts")
    private val pollenChannelId: String = "SyteLioPollenDailyForecastAlerts"
    private val pollenChannel: AppAlertChannel = AppAlertChannel(1003, 1003, pollenChannelId, pollenChannelId, "Pollen Daily Forecast Alerts")
    private val fireChannelId: String = "fire_alerts_remote_notification_channel_id"
    private val fireChannel: AppAlertChannel = AppAlertChannel(1005, 1005, fireChannelId, fireChannelId, "Firebase remote message")
    private val analytics: EventBus = DefaultEventBus()

    /**
     * Channels are registered only if the application object already exists when the singleton is
     * built. On API 26+, creating a channel again with an existing id does not change the
     * importance the user has set.
     */
    init {
        BrzApplication.sharedOrNull
            ?.let {
                createNotificationChannel(it, aqAlertsChannel)
                createNotificationChannel(it, pollenChannel)
                createNotificationChannel(it, fireChannel)
            }
    }

    companion object {
        @JvmStatic
        val instance = NotificationsManager()
    }

    private fun createPendingIntent(application: BrzApplication, appAlertChannel: AppAlertChannel, mainActivityIntent: Intent): PendingIntent? {
        // FLAG_UPDATE_CURRENT replaces the extras of any live pending intent that has the same
        // request code. Because each channel has one fixed code, a newer notification's extras
        // win.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
        return PendingIntent.getActivity(
            application.applicationContext,
            appAlertChannel.requestCode,
            mainActivityIntent,
            flags,
        )
    }

    private fun getNotificationManager(context: Context): NotificationManager {
        return context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    private fun createNotificationChannel(context: Context, channel: AppAlertChannel) {
        // Notification channels exist only from API 26 onward, so older devices skip this step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val notificationChannel = NotificationChannel(channel.channelId, channel.channelName, NotificationManager.IMPORTANCE_HIGH)
        notificationChannel.description = channel.channelDescription
        getNotificationManager(context).createNotificationChannel(notificationChannel)
    }

    private fun showNotification(
        channel: AppAlertChannel,
        type: LaunchType,
        title: String,
        body: String,
        bundle: Bundle? = null,
        appBundle: Bundle? = null
    ) {
        val application = BrzApplication.shared
        // If the service cannot be cast, the notification is dropped silently.
        val notificationManager = application.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

        val mainActivityIntent = Intent(application.applicationContext, MainActivity::class.java)
        appBundle?.let { mainActivityIntent.putExtras(it) }
        mainActivityIntent.putExtra("LaunchTypeName", type)
        // The data URI is built from the intent's own component and extras before data is set.
        // Intents with different extras therefore differ in filter equality, not only in extras.
        mainActivityIntent.data = Uri.parse(mainActivityIntent.toUri(Intent.URI_INTENT_SCHEME))

        val pendingIntent = createPendingIntent(application, channel, mainActivityIntent)
        // Priority matters only before API 26. After that, the channel's high importance decides.
        val priority = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) NotificationCompat.PRIORITY_HIGH else Notification.PRIORITY_MAX

        val builder = NotificationCompat.Builder(application.applicationContext, channel.channelId)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(priority)
            .setAutoCancel(true)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setSmallIcon(R.drawable.ic_notification)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setContentIntent(pendingIntent)

        val notification = builder.build()
        // The per-notification light fields apply only below API 26. From then on the channel
        // settings govern.
        notification.defaults = notification.defaults or Notification.DEFAULT_LIGHTS
        // The light blinks green, on for 100 ms and off for 50 ms.
        notification.ledARGB = Color.GREEN
        notification.ledOnMS = 100
        notification.ledOffMS = 50
        notification.flags = notification.flags or Notification.FLAG_SHOW_LIGHTS

        // A fixed id per channel means each new post replaces the previous notification on that
        // channel.
        notificationManager.notify(channel.notificationId, notification)
    }

    fun showBaqiAlert(baqiSample: BaqiSample) {
        if (!AlertSettings.isAlertNotificationsEnabled()) {
            Logger.logAnonymous("Skyvane Service decided not to show alert - Notification Disabled = ${baqiSample.baqi}")
            return
        }
        if (!AlertSettings.isBackgroundBaqiEnabled()) {
            Logger.logAnonymous("Skyvane Service decided not to show alert - Background Work Disabled = ${baqiSample.baqi}")
            return
        }

        // The previous alert comes from AppSettings, so the one-hour gap and the trend are
        // measured against the last sample saved below.
        val baqiAlertMessage = BaqiAlertMessageBuilder().buildAlertMessage(baqiSample, AppSettings.getInstance().lastBaqiAlert)
        if (baqiAlertMessage.isEmpty()) {
            Logger.logAnonymous("Skyvane Service decided not to show alert because baqi alert message was empty. BAQI = ${baqiSample.baqi}")
            return
        }

        val bundle = Bundle()
        val appBundle = Bundle()

        // The analytics event is posted before the foreground check, so it is recorded even when
        // nothing is displayed.
        analytics.post(AnalyticsEvent(AnalyticsEventType.BAQI_ALERT_NOTIFICATION_SHOWN))

        val application = BrzApplication.shared
        // The notification is shown only while the app is not in the foreground and startTime
        // exceeds 10_000.
        if (!application.isInForeground && application.startTime > 10_000L) {
            showNotification(aqAlertsChannel, LaunchType.BAQI_NOTIFICATION, translate("Air quality around you"), baqiAlertMessage, appBundle, bundle)
        }
        // The sample is saved whenever the message is non-empty, even if it was not displayed, so
        // it becomes the baseline for the next alert.
        AppSettings.getInstance().saveLastBaqiAlert(baqiSample)
    }

    fun handleRemoteMessage(remoteMessage: RemoteMessage) {
        // Data-only messages, and those with a missing or unknown LaunchTypeName, are ignored.
        val notification = remoteMessage.notification ?: return
        // The launch type must match an enum constant name exactly. Case differences or unknown
        // names drop the message.
        val type = remoteMessage.data["LaunchTypeName"]?.let { name -> LaunchType.values().firstOrNull { it.name == name } } ?: return
        val title = notification.title ?: ""
        val body = notification.body ?: ""
        val placeDataType = remoteMessage.data["PlaceDataType"]
        val coordinatesDataType = remoteMessage.data["CoordinatesDataType"]

        val bundle = Bundle()
        // If a key is missing, its value is stored as null rather than left out.
        bundle.putString("PlaceDataType", placeDataType)
        bundle.putString("CoordinatesDataType", coordinatesDataType)
        // Passing the bundle as appBundle copies these keys into the extras of the MainActivity
        // intent.
        showNotification(fireChannel, type, title, body, appBundle = bundle)
    }

    fun showPollenForecast(message: String) {
        // Empty or whitespace-only text posts nothing and records no analytics.
        if (!message.isNotBlank()) return

        val bundle = Bundle()
        val appBundle = Bundle()

        val resources = AppEnvironment.localizedResources
        analytics.post(AnalyticsEvent(AnalyticsEventType.POLLEN_DAILY_FORECAST_NOTIFICATION_SCHEDULED))
        showNotification(pollenChannel, LaunchType.POLLEN_DAILY_FORECAST_NOTIFICATION, resources.getString(R.string.your_pollen_forecast), message, appBundle, bundle)
    }
}
