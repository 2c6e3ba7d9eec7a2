/*
 * Queues analytics events in one locked list and drains it to MainActivity on the main thread.
 * Each post adds one event and schedules one drain, and the first drain that finds an activity
 * sends everything queued.
 */
package app.sytelio.eventbus

import android.os.Handler
import android.os.Looper
import app.sytelio.MainActivity
import app.sytelio.events.AnalyticsEvent

/**
 * Hands events to MainActivity, which sends them to Flutter, in the order they were posted. Events
 * posted while no MainActivity is alive are kept, in one store shared by every instance, until one
 * is.
 */
class DefaultEventBus : EventBus {
    companion object {
        private val pending = ArrayList<AnalyticsEvent>()

        /**
         * Runs on the main thread; does nothing while no MainActivity is alive.
         */
        fun deliverPending() {
            val activity = MainActivity.instance?.get() ?: return
            // Copying and clearing happen under the lock, and sending happens outside it, so a
            // post made during sending waits only for its add.
            val events = synchronized(pending) { ArrayList(pending).also { pending.clear() } }
            events.forEach { activity.sendAnalyticsEvent(it) }
        }
    }

    override fun post(event: AnalyticsEvent) {
        synchronized(pending) { pending.add(event) }
        Handler(Looper.getMainLooper()).post { deliverPending() }
    }
}
