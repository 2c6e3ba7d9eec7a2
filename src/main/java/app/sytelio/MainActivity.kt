/*
 * Runs the Flutter screen and serves as the native side of a NativeChannelHandler. It works out
 * how the app was launched (widget configuration, a LaunchType extra, or default), answers widget,
 * place, sharing and web view requests, and passes permission results and analytics events to
 * Flutter. Outgoing calls go through invokeFlutter and wait in pendingCalls until onFlutterReady.
 * configureFlutterEngine creates the channel, onCreate publishes the weak instance and releases
 * pending event-bus deliveries, and onDestroy discards the channel, queue, instance and receiver.
 * Play services are checked in onCreate, onStart, onResume and onStop, but only onResume shows an
 * error dialog or closes the activity.
 */
package app.sytelio

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Toast

import androidx.core.view.WindowCompat

import app.sytelio.events.AnalyticsEvent

import app.sytelio.activity.WebViewerActivity
import app.sytelio.application.BrzApplication
import app.sytelio.bl.BrzPlace
import app.sytelio.bl.Coordinates
import app.sytelio.bl.LaunchType
import app.sytelio.location.LocationSensorReceiver

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

import app.sytelio.common.AppActions
import app.sytelio.common.AppEnvironment
import app.sytelio.common.Logger
import app.sytelio.common.MethodResult
import app.sytelio.common.NativeChannelHandler
import app.sytelio.eventbus.DefaultEventBus

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant

import java.lang.ref.WeakReference

import app.location.LocationHelper

import parsing.ParsingException

import splash.SplashHelper

/**
 * Hosts the Flutter UI and answers AppActions calls. Calls to Flutter made before
 * onFlutterReady() are queued and sent later in the order they were made.
 */
class MainActivity : FlutterActivity(), AppActions {
    // A Flutter call queued until the channel reports it is ready
    class PendingCall(
        val methodName: String,
        val args: Any?,
        val callback: MethodResult?,
    )

    /**
     * Set to true after onResume passes the Play services check, and back to false in onStop when
     * Play services are present.
     */
    private var resumed: Boolean = false
    /**
     * Gates invokeFlutter. It is false from onCreate until onFlutterReady, and again from
     * onDestroy on.
     */
    private var flutterReady: Boolean = false
    /**
     * Assigned in configureFlutterEngine and disposed in onDestroy. While it is null,
     * invokeFlutter and notifyLocationSensorToggled send nothing, through the safe call.
     */
    private var channel: NativeChannelHandler? = null
    /**
     * Holds calls made while flutterReady is false. onFlutterReady() sends them and empties the
     * list, and onDestroy drops them.
     */
    private val pendingCalls = ArrayList<PendingCall>()

    companion object {
        // Null before a successful onCreate and after onDestroy, and the referent may already be
        // collected.
        var instance: WeakReference<MainActivity>? = null
            private set
    }

    /**
     * Resolves to "MainActivity_TAG".
     */
    private val tag: String = MainActivity::class.java.simpleName + "_TAG"
    /**
     * Written only through setLaunchType and read by Flutter through getLaunchType.
     */
    private var launchType: LaunchType = LaunchType.DEFAULT

    /**
     * Runs after flutterReady is set, so each invokeFlutter sends at once and never appends to the
     * list being iterated. The list is cleared only after the loop.
     */
    private fun flushPending() {
        for (call in pendingCalls) {
            invokeFlutter(call.methodName, call.args, call.callback)
        }
        pendingCalls.clear()
    }

    private fun handleLaunchIntent() {
       // A widget configuration launch takes precedence over any LaunchTypeName extra and returns
       // without reading or removing that extra.
       if (intent.action == AppWidgetManager.ACTION_APPWIDGET_CONFIGURE) {
           setLaunchType(LaunchType.APP_WIDGET_CONFIG)
           return
       }

        try {
            // The extra may hold the enum itself or its name. Any other type sets nothing but is
            // still removed.
            val item = intent.getSerializableExtra("LaunchTypeName")
            if (item != null) {
                val launchType = when (item) {
                    is LaunchType -> {
                        item
                    }
                    is String -> {
                        // An unknown name throws IllegalArgumentException, which the catch below
                        // logs. Because the throw skips removeExtra, the extra stays and is tried
                        // again on the next onResume.
                        LaunchType.valueOf(item)
                    }
                    else -> {
                        null
                    }
                }
                if (launchType != null) {
                    setLaunchType(launchType)
                }
                // Removing the extra keeps the next onResume or onNewIntent from applying the same
                // launch type again.
                intent.removeExtra("LaunchTypeName")
            }
        } catch (e: Throwable) {
            Logger.shared.logException(tag, " Error handling LaunchTypeName", e)
        }

    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. With shouldHandleError set, a resolvable
     * error shows the Play services dialog, and any other error shows a toast and finishes the
     * activity. Without it, the failure is only reported.
     */
    private fun isPlayServicesAvailable(shouldHandleError: Boolean): Boolean {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val status = googleApiAvailability.isGooglePlayServicesAvailable(this)

        if (status == ConnectionResult.SUCCESS) return true

            if (shouldHandleError) {
                if (googleApiAvailability.isUserResolvableError(status)) {
                    // A single object serves as both listeners, so cancelling or dismissing the
                    // dialog closes the activity either way.
                    val onDismissListener = object : DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
                        override fun onCancel(di: DialogInterface) {
                            finish()
                        }

                        override fun onDismiss(di: DialogInterface) {
                            finish()
                        }
                    }

                    // 9000 is the request code of the Play services error dialog
                    val dialog = googleApiAvailability.getErrorDialog(this, status, 9000)
                    dialog?.setOnCancelListener(onDismissListener)
                    dialog?.setOnDismissListener(onDismissListener)
                    dialog?.show()
                } else {
                    Toast.makeText(this, "The device is not supported.\nGoogle API is not available.", Toast.LENGTH_LONG).show()
                    finish()
                }
            }

            return false
    }

    /**
     * Every change is pushed to Flutter, or queued until onFlutterReady().
     */
    private fun setLaunchType(value: LaunchType) {
        launchType = value
        invokeFlutter("on_launch_type_updated")
    }

    override val launchingActionPlace: String?
        get() {
            // A PlaceDataType extra is returned unchanged. Failing that, a CoordinatesDataType
            // string is parsed and returned as BrzPlace JSON. A parse failure, or neither extra
            // being present, gives null.
            return intent.getStringExtra("PlaceDataType") ?: intent.getStringExtra("CoordinatesDataType")?.let { content ->
                    try {
                        val coordinates = Coordinates.parse(content)
                        BrzPlace(coordinates).toJson()
                    } catch (e: ParsingException) {
                        Logger.shared.logException(tag, "Error parsing CoordinatesDataType $content", e)
                        null
                    }
            }
        }

    /**
     * Acts only on widget configuration launches. It refreshes the widgets and then returns
     * RESULT_OK with the widget id to the host.
     */
    override fun confirmWidgetConfiguration() {
        if(intent.action == AppWidgetManager.ACTION_APPWIDGET_CONFIGURE){
            var widgetId = AppWidgetManager.INVALID_APPWIDGET_ID
            val extras = intent.extras

            if (extras != null) {
                widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            }



            // A missing id sets no result.
            if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                val resultValue = Intent()
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)


                LocationHelper.instance.updateWidgets()

                setResult(Activity.RESULT_OK, resultValue)

            }
        }
    }

    override val currentlyEditedWidgetId: Int?
        get() {
            // During widget configuration this returns the widget id, or INVALID_APPWIDGET_ID when
            // the extra or extras are missing. Any other launch returns 0.
            val isAppWidgetConfig = intent.action == AppWidgetManager.ACTION_APPWIDGET_CONFIGURE

            return if (isAppWidgetConfig) {
                intent.extras?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID) ?: AppWidgetManager.INVALID_APPWIDGET_ID
            } else {
                0
            }
        }

    override fun initDataByConsent() {
        // Registers the receiver that onDestroy unregisters.
        LocationSensorReceiver.registerReceiver(this)
    }

   override fun openWebView(urlString: String) {
        val intent = Intent(this, WebViewerActivity::class.java)
        intent.putExtra("URL_STRING", urlString)
        startActivity(intent)
    }

    override fun resetLaunchType() {
        // Resetting also pushes on_launch_type_updated to Flutter, like every setLaunchType.
        setLaunchType(LaunchType.DEFAULT)
    }

    override fun getLaunchType(): LaunchType {
        return this.launchType
    }

   override fun onFlutterReady() {
        // The flag is set before flushing so the queued calls are sent rather than queued again.
        flutterReady = true
        flushPending()
    }


    /**
     * When the app is in the foreground, the runnable runs on the calling thread. Otherwise it is
     * posted to the UI thread.
     */
    fun invokeFlutter(methodName: String, args: Any? = null, callback: MethodResult? = null) {
        // flutterReady is read when the runnable runs, not when invokeFlutter is called, so a call
        // posted to the UI thread can still be queued.
        val runnable = Runnable {
            if (!flutterReady) {
                pendingCalls.add(PendingCall(methodName, args, callback))
                return@Runnable
            }
            channel?.invokeFlutterMethod(methodName, args, callback)

        }

        if (BrzApplication.shared.isInForeground) {
            runnable.run()
        } else {
            runOnUiThread(runnable)
        }
    }

    override fun share(subject: String, body: String) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        shareIntent.putExtra(Intent.EXTRA_TEXT, body)

        // Wraps the text/plain send intent in a chooser titled "Share via".
        startActivity(Intent.createChooser(shareIntent, "Share via"))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.logAnonymous("onActivityResult -> requestCode: $requestCode resultCode: $resultCode")

        // 9000 matches the request code of the Play services error dialog, so returning from that
        // resolution closes the activity.
        if(requestCode == 9000) {
            finish()

        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            SplashHelper.install(this)
        }
        // Passes an empty Bundle when there is no saved state.
        super.onCreate(savedInstanceState ?: Bundle())

        // Without Play services, onCreate stops here, so instance is not set and pending event-bus
        // deliveries are not released.
        if (!isPlayServicesAvailable(false)) {
            Logger.shared.logError(tag, "Google services are not available on this device")
            return
        }
        instance = WeakReference(this)
        // Pending event-bus deliveries are released only after instance points at this activity.
        DefaultEventBus.deliverPending()
        flutterReady = false
        // Lets the content draw behind the system bars instead of being inset by them.
        WindowCompat.setDecorFitsSystemWindows(window, false)
    }

    override fun onDestroy() {
        // Clearing the flag and the queue first means later invokeFlutter calls are queued and
        // never flushed, instead of reaching the disposed channel.
        flutterReady = false
        pendingCalls.clear()
        channel?.dispose()
        channel = null
        instance = null
        // Matches the registration done in initDataByConsent.
        LocationSensorReceiver.unregisterReceiver(this)

        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so handleLaunchIntent and the intent-based getters read the
        // new launch data.
        setIntent(intent)
        handleLaunchIntent()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The superclass is called only when grantResults is non-empty. Android delivers empty
        // arrays when the request is interrupted.
        if (grantResults.isNotEmpty()) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
        when (requestCode) {
            // For 40001, location updates start when background location permission is now held.
            // Both codes notify Flutter later through postClosure.
            40001 -> {
                if (LocationHelper.instance.hasBackgroundLocationPermission(applicationContext)) {
                    BrzApplication.instance.startLocationUpdates()
                }
                BrzApplication.instance.postClosure {
                    invokeFlutter("did_change_location_authorization")
                }
            }
            40002 -> {
                BrzApplication.instance.postClosure {
                    invokeFlutter("did_change_location_authorization")
                }
            }
            else -> {
            }
        }

    }

    override fun onResume() {
        super.onResume()
        // This is the only lifecycle check that shows the error dialog or toast. On failure,
        // resumed stays unchanged and the launch intent is not handled.
        if (!isPlayServicesAvailable(true)) { return }
        resumed = true
        handleLaunchIntent()
    }

    override fun onStart() {
        super.onStart()
        // The result is ignored.
        isPlayServicesAvailable(false)
    }

    override fun onStop() {
        // super.onStop runs on both paths, but resumed is cleared only when Play services are
        // present.
        if (!isPlayServicesAvailable(false)) {
            super.onStop()
            return
        }
        resumed = false
        super.onStop()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Plugins are registered before the channel is created on the same engine's messenger.
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        // The channel exists from here, but calls stay queued until onFlutterReady() sets flutterReady.
        channel = NativeChannelHandler(flutterEngine.dartExecutor.binaryMessenger, this)
    }

    fun sendAnalyticsEvent(analyticsEvent: AnalyticsEvent) {
        // Only the event name is sent, and it is queued like any other invokeFlutter call.
        invokeFlutter("send_analytics_event", mapOf("event_name" to analyticsEvent.eventName))
    }

    fun notifyLocationSensorToggled() {
        // Bypasses invokeFlutter, so this call is neither queued nor held back by flutterReady.
        // The reply goes to LocationToggleCallback.
        channel?.invokeFlutterMethod("location_sensor_toggled", null, LocationToggleCallback())
    }

}
