/*
 * Lets code hand an analytics event to whatever delivers it.
 */
package app.sytelio.eventbus

import app.sytelio.events.AnalyticsEvent

interface EventBus {
    fun post(event: AnalyticsEvent)
}
