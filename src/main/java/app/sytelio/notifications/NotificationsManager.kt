package app.sytelio.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle

import androidx.core.app.NotificationCompat

import app.sytelio.BrzApplication
import app.sytelio.R
import app.sytelio.activity.MainActivity
import app.sytelio.util.Strings

/**
 * One shared instance posts every alert under the same id, so each new alert replaces the one
 * already shown.
 */
class NotificationsManager {
  /** Example of adding the open map action to a notification.
   *
   *
   * Provide the desired action and define its affect:
   * ```
  bundle.apply {
  putBoolean(Action_OpenMap, true)
  }
   *
  NotificationsManager.instance.notify(
  "SyteLio",
  "Open the map from your app",
  bundle
  )
   * ```
   */
  companion object {
    private val shared = NotificationsManager()

    const val AnalyticsEvent = "analytics_event"

    /// Action keys; when a key is present in the `actions` bundle a matching button
    /// is added to the notification, opening MainActivity with that key set as extra
    const val Action_OpenMap = "Open map"
    const val Action_Snooze = "Snooze until tomorrow"

    const val AlertRequestCode = 1001
    /**
     * Reusing the request code as the notification id keeps a single alert slot; notify() never
     * stacks alerts.
     */
    const val AlertNotificationId = AlertRequestCode
    const val AlertsChannelId = "SyteLioAlerts"
    const val AlertsChannelName = "SyteLioAlerts"

    val instance: NotificationsManager
      get() = shared
  }

  /**
   * The channel is created when the shared instance is first built; if no application instance
   * exists then, this instance creates no channel.
   */
  init {
    BrzApplication.shared()?.let {
      initChannel(it, AlertsChannelName, AlertsChannelId, Strings.localized("Air Quality Alerts"))
    }
  }

  /// This method is used for creating/initializing the notification channel.
  /// It takes a
  /// [channelName] used as user facing name e.g. "SyteLio Alerts"
  /// [channelId] any string used for uniquely identifying the notification channel e.g. "SyteLioAlerts"
  /// [channelDescription] user facing human readable information about the notification channel
  ///
  ///
  /// Also user can adjust the notification preferences and priorities in the system settings
  private fun initChannel(
    context: Context,
    channelName: String,
    channelId: String,
    channelDescription: String
  ) {
    // Notification channels exist only from API 26; on older versions the builder's channel id is
    // ignored.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val notificationManager: NotificationManager =
      context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val notificationChannel =
      NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
    notificationChannel.description = channelDescription
    // Re-creating a channel with an existing id updates its name and description but keeps the
    // importance the user chose.
    notificationManager.createNotificationChannel(notificationChannel)
  }

  /// Notify with [notificationTitle] as the small bold title and main message ([notificationBody])
  /// of your notification.
  fun notify(notificationTitle: String, notificationBody: String, actions: Bundle? = null, analytics: Bundle? = null) {
    // Without an application instance the call returns and nothing is posted.
    val c = BrzApplication.shared() ?: return
    val notificationManager: NotificationManager? = c.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

    if (notificationManager != null) {
      val notificationIntent = Intent(c.applicationContext, MainActivity::class.java)
      analytics?.let {
        notificationIntent.putExtras(it)
      }

      // With FLAG_UPDATE_CURRENT and request code 1001, the extras of any earlier content intent
      // are replaced by these.
      val pendingIntent: PendingIntent = PendingIntent.getActivity(
        c.applicationContext,
        AlertRequestCode,
        notificationIntent,
        PendingIntent.FLAG_UPDATE_CURRENT
      )

      val builder = NotificationCompat.Builder(c.applicationContext, AlertsChannelId)
        .setContentTitle(notificationTitle)
        .setContentText(notificationBody)
        .setAutoCancel(true)
        .setDefaults(Notification.DEFAULT_ALL)
        .setSmallIcon(R.drawable.ic_notification)
        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        .setContentIntent(pendingIntent)

      actions?.let {
          badNotificationIntent ->
          val keys: Set<String?> = badNotificationIntent.keySet()
          notificationIntent.putExtras(badNotificationIntent)
           keys.forEach {
            // Null keys add no action.
            if (it == null) return@forEach

            // each action needs its own request code, otherwise FLAG_UPDATE_CURRENT
            // makes all of them share one PendingIntent with the last extras
            if (it.contentEquals(Action_OpenMap)) {
              val notificationIntent = Intent(c.applicationContext, MainActivity::class.java).also { ni -> ni.putExtra(Action_OpenMap, true)}
              // 1001 + 1 = 1002 keeps this separate from the content intent (1001) and the snooze
              // action (1003).
              val pendingIntent: PendingIntent = PendingIntent.getActivity(
                c.applicationContext,
                AlertRequestCode + 1,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
              )

              // The button label is the key string itself, e.g. "Open map".
              builder.addAction(
                NotificationCompat.Action(
                  android.R.drawable.ic_dialog_map,
                  it,
                  pendingIntent
                )
              )
            }

            // A key that matches neither constant adds no button.
            if (it.contentEquals(Action_Snooze)) {
              val notificationIntent = Intent(c.applicationContext, MainActivity::class.java).also { ni -> ni.putExtra(Action_Snooze, true)}
              val pendingIntent: PendingIntent = PendingIntent.getActivity(
                c.applicationContext,
                AlertRequestCode + 2,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
              )

              builder.addAction(
                NotificationCompat.Action(
                  android.R.drawable.ic_media_pause,
                  it,
                  pendingIntent
                )
              )
            }

          }
      }

      val notification: Notification = builder.build()

      // Set LED color (0xAARRGGBB format)
      notification.defaults = notification.defaults.or(Notification.DEFAULT_LIGHTS)
      // 0xFF00FF00 is a Long literal (4278255360) beyond Int range; toInt() gives the same bits as
      // the signed ARGB value -16711936.
      notification.ledARGB = 0xFF00FF00.toInt() // Green color
      // Set pulse pattern (on and off times in milliseconds)
      notification.ledOnMS = 100
      // 100 ms on plus 50 ms off is a 150 ms cycle, about 6.7 flashes per second. From API 26
      // lights follow the channel, so these fields act only on older versions.
      notification.ledOffMS = 50
      notification.flags = notification.flags.or(Notification.FLAG_SHOW_LIGHTS)

      // The same id as every other alert, so this replaces any alert still showing.
      notificationManager.notify(AlertNotificationId, notification)
    }
  }
}
