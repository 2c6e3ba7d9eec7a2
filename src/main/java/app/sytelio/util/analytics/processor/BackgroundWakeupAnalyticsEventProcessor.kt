package app.sytelio.util.analytics.processor

import androidx.lifecycle.k_2
import app.sytelio.application.BrzApplication
import events.EventParam
import events.AnalyticsEvent
import events.AnalyticsEventType
import events.BackgroundWakeupEventType
import features.FeatureSettings
import processing.EventProcessor

class BackgroundWakeupAnalyticsEventProcessor(private val nestedEvent: AnalyticsEvent,
                                              private val triggeringEvents: List<AnalyticsEvent>) : EventProcessor, k_2
{
    private val application = BrzApplication.getInstance()

    // Rebuilt on every access. The lambdas read FeatureSettings only when invoked, so a status
    // reflects the setting at that moment. Location, silent-push and background-task events all
    // report the location setting.
    private val eventToFeatureStatusMap: Map<String, () -> String>
        get()
        {
            val primaryFeatureStatus = { FeatureSettings.isLocationEnabled().toString() }
            val secondaryFeatureStatus = { FeatureSettings.isBaqiAlertEnabled().toString() }
            val tertiaryFeatureStatus = { FeatureSettings.isPollenForecastEnabled().toString() }
            return mapOf(
                BackgroundWakeupEventType.BAQI_ALERT_WORKER_EXECUTED.value to secondaryFeatureStatus,
                BackgroundWakeupEventType.POLLEN_DAILY_FORECAST_ALARM_FIRED.value to tertiaryFeatureStatus,
                BackgroundWakeupEventType.LOCATION_UPDATED.value to primaryFeatureStatus,
                BackgroundWakeupEventType.SILENT_PUSH_RECEIVED.value to primaryFeatureStatus,
                AnalyticsEventType.BACKGROUND_TASK_TRIGGERED.value to primaryFeatureStatus
            )
        }

    // Looks up the status by the triggering event that matches the input event's name
    private fun getFeatureStatus(inputEvent: AnalyticsEvent): () -> String
    {
        val map = eventToFeatureStatusMap
        // Only a name that appears among the triggering events is looked up; other names fall
        // through to AnalyticsEvent.empty().
        val triggeringEvent = getTriggeringEvents().firstOrNull { it.name() == inputEvent.name() }
        // Any name absent from the map yields a supplier of the literal "error".
        return map[(triggeringEvent ?: AnalyticsEvent.empty()).name()] ?: { "error" }
    }

    private fun withForegroundState(inputEvent: AnalyticsEvent): AnalyticsEvent
    {
        val enrichedEvent = AnalyticsEvent(inputEvent)
        enrichedEvent.params[EventParam.IS_APP_IN_FOREGROUND.value] = application.isInForeground().toString()
        return enrichedEvent
    }

    private fun withFeatureEnabled(inputEvent: AnalyticsEvent): AnalyticsEvent
    {
        val enrichedEvent = AnalyticsEvent(inputEvent)
        val featureStatus = getFeatureStatus(enrichedEvent)
        enrichedEvent.params[EventParam.IS_FEATURE_ENABLED_ON_DEVICE.value] = featureStatus()
        return enrichedEvent
    }

    // The feature flag is added first and the foreground state second; each step builds its result
    // through AnalyticsEvent(inputEvent).
    override fun enrich(inputEvent: AnalyticsEvent) = withForegroundState(withFeatureEnabled(inputEvent))


    override fun getTriggeringEvents() = triggeringEvents

    override fun enrichNested(inputEvent: AnalyticsEvent): AnalyticsEvent
    {
        // The status is chosen by inputEvent's name, not nestedEvent's.
        val featureStatus = getFeatureStatus(inputEvent)
        // The nested event itself is updated, then copied with the foreground state
        nestedEvent.params[EventParam.IS_FEATURE_ENABLED_ON_DEVICE.value] = featureStatus()
        return withForegroundState(nestedEvent)
    }

}
