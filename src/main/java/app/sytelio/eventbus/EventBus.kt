package app.sytelio.eventbus

import app.sytelio.events.FetchEvent

interface EventBus {
    fun post(event: FetchEvent)
}
