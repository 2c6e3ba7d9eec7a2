/*
 * A WorkManager job that records when it ran and posts a wakeup event. When alerting is enabled,
 * it also fetches the location and refreshes widgets. The last-run time lives in the companion's
 * lastCall property, which is cached in memory and backed by private shared preferences, so it
 * survives process restarts. The getter loads the stored value lazily, and the setter writes or
 * removes it. isAlertingEnabled allows alerting when alert notifications are enabled or the app is
 * in the foreground.
 */
package app.sytelio.service

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.sytelio.application.BrzApplication
import app.sytelio.common.Logger
import app.sytelio.events.BackgroundWakeupEvent
import app.sytelio.events.BackgroundWakeupEventType
import app.sytelio.eventbus.DefaultEventBus
import app.sytelio.eventbus.EventBus
import alerts.AlertSettings
import app.location.LocationFetchListenerImpl
import app.location.LocationHelper

class BaqiAlertWorker(
    appContext: Context,
    parameters: WorkerParameters
) :
    Worker(appContext, parameters) {

    companion object {
        private val TAG = BaqiAlertWorker::class.java.simpleName

        val logTag: String = TAG

        // Kept in memory and persisted in the "AlertService" preferences.
        var lastCall: Long? = null
            get() {
                // A cached value is returned directly; while the cache is null, every get rereads
                // preferences until a positive time is stored.
                if (field != null) return field

                val lastCallTime =
                    BrzApplication.instance.getSharedPreferences("AlertService", Context.MODE_PRIVATE)
                        .getLong("lastServiceCall", 0)
                // A stored 0, which is also the default when the key is absent, is treated as
                // never called and maps to null.
                field = if (lastCallTime > 0) {
                    lastCallTime
                } else {
                    null
                }

                return field
            }
            set(value) {
                field = value
                // A non-null value is written and null removes the key; with no application
                // instance available, only the in-memory value changes.
                value?.let {
                    BrzApplication.sharedOrNull?.getSharedPreferences("AlertService", Context.MODE_PRIVATE)
                        ?.edit()?.putLong("lastServiceCall", it)
                        ?.apply()
                } ?: BrzApplication.sharedOrNull
                    ?.getSharedPreferences("AlertService", Context.MODE_PRIVATE)
                    ?.edit()?.remove("lastServiceCall")?.apply()
            }

        fun getTag(): String {
            return TAG
        }

        fun isAlertingEnabled(): Boolean {
            // True in the foreground even when alert notifications are turned off.
            return (AlertSettings.isAlertNotificationsEnabled() || BrzApplication.shared.isInForeground)
        }
    }

    private val eventBus: EventBus = DefaultEventBus()

    override fun doWork(): Result {
        // Stamped before the enabled check, so skipped runs still update the last call time.
        lastCall = System.currentTimeMillis()
        eventBus.post(BackgroundWakeupEvent(BackgroundWakeupEventType.BAQI_ALERT_WORKER_EXECUTED))

        if (!isAlertingEnabled()) {
            Logger.shared.logDebug(
                TAG,
                "Periodic worker fired but it will be ignored because the app is disabled by the user..."
            )
        }
        else {
            // Get current location and update widgets.
            LocationHelper.instance.fetchLocation(LocationFetchListenerImpl())
            LocationHelper.instance.updateWidgets()
        }

        // Success is returned whether or not alerting ran.
        return Result.success()
    }
}
