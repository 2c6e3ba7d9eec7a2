/*
 * Keeps home-screen widgets showing a BAQI gauge, either for the place stored for each widget or
 * for the device location's last known sample when no place is stored. refreshAllWidgets gets
 * every id of this provider, reads that widget's place from PlaceStore and builds RemoteViews on
 * the main thread, posting the work there when called from another thread. The lifecycle callbacks
 * write the enabled, added and removed flags to one preferences file. The consume functions read
 * the added or removed flag once and then reset it. onUpdate does not draw anything itself; it
 * starts a location fetch and calls LocationHelper.updateWidgets.
 */
package app.sytelio.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.RemoteViews
import app.sytelio.MainActivity
import app.sytelio.R
import app.sytelio.application.BrzApplication
import app.sytelio.bl.BrzPlace
import app.sytelio.bl.LaunchType
import app.sytelio.common.AppEnvironment
import app.sytelio.common.Logger
import app.sytelio.events.AnalyticsEvent
import app.sytelio.events.AnalyticsEventType
import alerts.AlertSettings
import app.location.LocationFetchListenerImpl
import app.location.LocationHelper
import app.sytelio.settings.AppSettings
import app.sytelio.settings.FreshnessThreshold
import app.sytelio.settings.PlaceStore
import widgetviews.WidgetGauge

class BaqiMonitorWidgetProvider : AppWidgetProvider()
{
    companion object
    {
        val tag: String = BaqiMonitorWidgetProvider::class.java.simpleName

        // Returns true at most once per removal. When the stored flag is true, it is reset to
        // false before returning, so later calls return false until onDisabled sets it again.
        // SharedPreferences.apply updates the in-memory value at once, even though the disk write
        // happens later.
        fun consumeWidgetRemovedFlag(context: Context? = null): Boolean
        {
            val prefs = appWidgetPreferences(context ?: BrzApplication.instance)
            return with(prefs) {
                getBoolean("widget_been_removed", false).apply {
                    if (this)
                    {
                        edit().putBoolean("widget_been_removed", false).apply()
                    }
                }
            }
        }

        // Follows the same read-once rule as consumeWidgetRemovedFlag, for the flag that onEnabled
        // sets.
        fun consumeWidgetAddedFlag(context: Context? = null): Boolean
        {
            val prefs = appWidgetPreferences(context ?: BrzApplication.instance)
            return with(prefs)
            {
                getBoolean("widget_been_added", false).apply {
                    if (this)
                    {
                        edit().putBoolean("widget_been_added", false).apply()
                    }
                }
            }
        }

        // Returns false until onEnabled has run, and false again after onDisabled.
        fun isWidgetEnabled(context: Context? = null): Boolean
        {
            return with(appWidgetPreferences(context ?: BrzApplication.instance)) {
                getBoolean("is_widget_enabled", false)
            }
        }

        // All three flags live in this one file, which has the same name as one of its keys.
        private fun appWidgetPreferences(context: Context) = context.getSharedPreferences("is_widget_enabled", Context.MODE_PRIVATE)

        fun refreshAllWidgets(applicationContext: Context)
        {
            // The ComponentName limits the lookup to widgets of this provider, so widgets of other
            // providers are never refreshed here.
            val cn = ComponentName(applicationContext, BaqiMonitorWidgetProvider::class.java)
            val appWidgetManager = AppWidgetManager.getInstance(applicationContext)
            (appWidgetManager.getAppWidgetIds(cn)).forEach {
                refreshWidget(applicationContext, AppWidgetManager.getInstance(applicationContext), it)
            }
        }

        private fun refreshWidget(context: Context, appWidgetManager: AppWidgetManager, widgetId: Int)
        {
            try
            {
                // Find the place we already picked on widget creation
                val existingPlace = PlaceStore.getPlace(widgetId)
                // updateWidgetImpl refuses to run off the main thread, so calls from other threads
                // must post it. The place is read before posting, so the closure uses the value
                // read here.
                if (!AppEnvironment.isMainThread)
                {
                    BrzApplication.instance
                        .postClosure { updateWidgetImpl(context, widgetId, existingPlace, appWidgetManager) }
                }
                else
                {
                    updateWidgetImpl(context, widgetId, existingPlace, appWidgetManager)
                }
            }
            catch (th: Throwable)
            {
                // This catches failures from the place lookup or from a direct update, so the loop
                // in refreshAllWidgets goes on to the next widget. An exception thrown later
                // inside a posted closure is not caught here.
                Logger.shared.logException(tag, "Error updating widget_page #$widgetId", th)
            }
        }

        private fun applyViews(appWidgetManager: AppWidgetManager, widgetId: Int, views: RemoteViews)
        {
            appWidgetManager.updateAppWidget(widgetId, views)
        }

        //region view elements management
        private fun updateWidgetImpl(context: Context,
                                     widgetId: Int,
                                     location: BrzPlace?,
                                     appWidgetManager: AppWidgetManager)
        {
            // This second guard stops RemoteViews from being built off the main thread even if a
            // caller skips refreshWidget.
            if (!AppEnvironment.isMainThread)
            {
                Logger.shared.logError(tag,
                    "Somehow 'updateAppWidget' didn't call on main thread!")
                return
            }
            // Construct the RemoteViews object
            val views = RemoteViews(context.packageName, R.layout.baqi_monitor_widget)
            // Set baqi gauge default background
            WidgetGauge.setGaugeBackground(views, R.drawable.widget_baqi_gauge_0_none)
            // The host reapplies these views on the shown ones, so the location-off icon is hidden
            // unless a rule below shows it again.
            views.setViewVisibility(R.id.ic_error, View.GONE)
            val launchAppOnWidgetClickIntent = createLaunchIntent(widgetId, location)
            // FLAG_IMMUTABLE exists only from API 23 (M). FLAG_UPDATE_CURRENT replaces the extras
            // of a matching PendingIntent that already exists, so a refresh updates the place that
            // a tap sends.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
            // The logo, the level text and the error icon all open the same intent.
            views.setOnClickPendingIntent(R.id.img_breezo_image_logo,
                    PendingIntent.getActivity(context, 0, launchAppOnWidgetClickIntent, flags))
            views.setOnClickPendingIntent(R.id.txt_baqi_level,
                    PendingIntent.getActivity(context, 0, launchAppOnWidgetClickIntent, flags))
            views.setOnClickPendingIntent(R.id.ic_error,
                    PendingIntent.getActivity(context, 0, launchAppOnWidgetClickIntent, flags))

            // With no stored place, the last saved sample is shown. If there is no sample either,
            // the gauge keeps its "none" background and the location text is left unset.
            if (location == null)
            {
                val lastKnownSample = AppSettings.getInstance().getLastBaqi()
                if (lastKnownSample != null)
                {
                    WidgetGauge.setBaqi(views, lastKnownSample.baqi)
                    views.setTextViewText(R.id.location_text, context.getText(R.string.my_location))
                    // The location-off icon is shown if any one check fails. For example, with GPS
                    // on and permission granted but background BAQI alerts turned off, the icon is
                    // still shown.
                    if (!LocationHelper.instance.isGpsSensorEnabled(context) ||
                        !LocationHelper.instance.hasBackgroundLocationPermission(context) ||
                        !AlertSettings.isBackgroundBaqiEnabled() ||
                        lastKnownSample.status == FreshnessThreshold.INVALID)
                    {
                        WidgetGauge.setLocationIcon(views, R.drawable.ic_location_off)
                    }
                }
            }
            else
            {
                // Looks up the sample by the place's coordinates, or creates one if none exists,
                // so this branch always has a sample to show.
                val constantLocSample =
                    AppSettings.getInstance().getOrCreateSample(location.coordinates)
                WidgetGauge.setBaqi(views, constantLocSample.baqi)
                views.setTextViewText(R.id.location_text, location.getDisplayString())
                // For a fixed place, only a stale sample brings the icon back; GPS and permission
                // do not matter here.
                if (constantLocSample.status == FreshnessThreshold.INVALID)
                {
                    WidgetGauge.setLocationIcon(views, R.drawable.ic_location_off)
                }
            }
            // The views are pushed to the host in one call, after every view and click target is
            // set.
            applyViews(appWidgetManager, widgetId, views)
        }

        private fun createLaunchIntent(widgetId: Int, location: BrzPlace?): Intent
        {
            return Intent(BrzApplication.shared, MainActivity::class.java).apply {
                putExtra("LaunchTypeName", LaunchType.APP_WIDGET)
                putExtra("WidgetId", widgetId)
                location?.let { place ->
                    try
                    {
                        // If serialization fails, only the place extra is dropped. The intent
                        // still opens MainActivity with the launch type and widget id.
                        val placeJson = place.toJson()
                        putExtra("PlaceDataType", placeJson)
                    }
                    catch (thEx: Throwable)
                    {
                        Logger.shared.logException(tag, "Error serializing BrzPlace", thEx)
                    }
                }
                // All PendingIntents use request code 0. Setting the data to the intent's own URI,
                // which contains its extras, makes intents for different widgets differ, so one
                // widget's PendingIntent does not overwrite another's.
                data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
            }
        }
        //endregion
    }

    override fun onDeleted(context: Context?, appWidgetIds: IntArray?)
    {
        // Each deleted id gets its place cleared and sends one USER_REMOVED_WIDGET event. The
        // event is skipped when no MainActivity instance is held.
        appWidgetIds?.forEach {
            // Clear its place in the store
            PlaceStore.savePlace(it, null)

            // Send analytics event
            MainActivity.instance?.get()?.sendAnalyticsEvent(AnalyticsEvent(AnalyticsEventType.USER_REMOVED_WIDGET))
        }
    }

    /**
     * The host calls this when the first instance of this widget is added, not for each widget.
     */
    override fun onEnabled(context: Context)
    {
        appWidgetPreferences(context).edit()
            .putBoolean("is_widget_enabled", true)
            .putBoolean("widget_been_added", true)
            .apply()
    }

    /**
     * The host calls this after the last instance of this widget is removed.
     */
    override fun onDisabled(context: Context)
    {
        appWidgetPreferences(context).edit()
            .putBoolean("is_widget_enabled", false)
            .putBoolean("widget_been_removed", true)
            .apply()
    }

    override fun onUpdate(context: Context,
                          appWidgetManager: AppWidgetManager,
                          appWidgetIds: IntArray)
    {
        // The given appWidgetIds are not used. A new listener is created on every update, and
        // updateWidgets runs without waiting for the fetch to finish.
        LocationHelper.instance.fetchLocation(LocationFetchListenerImpl())
        LocationHelper.instance.updateWidgets()
    }
}
