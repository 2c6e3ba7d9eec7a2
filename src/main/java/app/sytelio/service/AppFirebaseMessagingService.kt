/*
 * Handles incoming Firebase Cloud Messaging messages. Every message posts a wakeup event:
 * push-notification when it carries a notification payload, silent otherwise. A notification is
 * passed on to the notifications manager only while the app is in the foreground, after the launch
 * type is added to its data. Every message then runs scheduleAlerts, which fetches the location
 * and refreshes widgets when the app is in the foreground or background alerts are enabled.
 */
package app.sytelio.service

import android.util.Log
import app.sytelio.application.BrzApplication
import app.sytelio.bl.LaunchType
import app.sytelio.events.BackgroundWakeupEvent
import app.sytelio.events.BackgroundWakeupEventType
import app.sytelio.eventbus.DefaultEventBus
import app.sytelio.eventbus.EventBus
import alerts.AlertSettings
import alerts.NotificationsManager
import app.location.LocationFetchListenerImpl
import app.location.LocationHelper
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class AppFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        private val TAG = AppFirebaseMessagingService::class.simpleName.toString()
    }

    private val eventBus: EventBus = DefaultEventBus()

    private fun handleNotification(remoteMessage: RemoteMessage) {
        eventBus.post(BackgroundWakeupEvent(BackgroundWakeupEventType.PUSH_NOTIFICATION_RECEIVED))
        Log.i(TAG, "Push notification was received")
        // In the background the notification payload goes no further than the wakeup event.
        if (BrzApplication.shared.isInForeground) {
            val data = remoteMessage.data
            // Adds the launch type to the message's data map before the message is handed on.
            data["LaunchTypeName"] = LaunchType.FIRE_NOTIFICATION.name
            NotificationsManager.instance.handleRemoteMessage(remoteMessage)
        }
    }

    private fun handleSilentPush() {
        eventBus.post(BackgroundWakeupEvent(BackgroundWakeupEventType.SILENT_PUSH_RECEIVED))
        Log.i(TAG, "Silent push was received")
    }

    private fun scheduleAlerts() {
        // The value read here is the background alerts setting.
        val isAppActive = AlertSettings.isBackgroundBaqiEnabled()
        if (BrzApplication.shared.isInForeground || isAppActive) {
            LocationHelper.instance.fetchLocation(LocationFetchListenerImpl())
            LocationHelper.instance.updateWidgets()
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        if (remoteMessage.notification != null) {
            handleNotification(remoteMessage)
        } else {
            handleSilentPush()
        }

        // Runs for both notification and silent messages, after the wakeup event has been posted.
        scheduleAlerts()
    }

}
