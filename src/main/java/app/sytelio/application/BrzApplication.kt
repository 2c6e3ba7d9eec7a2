/*
 * Sets up process-wide state when the app starts: a weak static self-reference and context, a
 * main-thread Handler behind the post helpers, a periodic network-bound worker, broadcast
 * receivers and location updates. onCreate must run before post, postWithDelay or postClosure,
 * since they use the lateinit main handler. Receivers registered in onCreate turn two app
 * broadcast actions into location fetches, widget refreshes and foreground or background calls to
 * MainActivity through dispatchToActivity. Activity lifecycle callbacks feed the tracker that
 * answers isInForeground and currentActivity.
 */
package app.sytelio.application

import android.app.Application
import android.content.Context
import android.content.Intent
import android.database.CursorWindow
import android.os.Handler
import android.os.HandlerThread
import app.sytelio.MainActivity
import app.sytelio.common.AppLifecycleTracker
import app.sytelio.common.Broadcasts
import app.sytelio.common.Logger
import app.sytelio.common.MethodResult
import app.sytelio.location.LocationUpdatesBroadcastReceiver
import app.sytelio.service.BaqiAlertWorker
import app.sytelio.widget.BaqiMonitorWidgetProvider
import app.location.LocationFetchListenerImpl
import app.location.LocationHelper
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

class BrzApplication : Application(), Configuration.Provider {
    companion object {
        private lateinit var _shared: WeakReference<BrzApplication>

        /**
         * Returns null before the first instance is built or after its referent is collected;
         * shared and instance throw instead, from the lateinit check or from the !! on a cleared
         * reference.
         */
        val sharedOrNull get() = if (::_shared.isInitialized) { _shared.get() } else null
        val shared get() = _shared.get()!!
        val instance get() = shared

        private val TAG = BrzApplication::class.java.simpleName
        lateinit var context: Context
    }

    private var locationReceiver: Broadcasts.ActionReceiver? = null
    private var sensorReceiver: Broadcasts.ActionReceiver? = null

    init {
        // Set at construction, so the reference exists before onCreate runs.
        _shared = WeakReference(this)
    }

    var startTime: Long = System.currentTimeMillis()
    private var backgroundHandler: Handler? = null
    private lateinit var mainThreadHandler: Handler
    private var locationClient: FusedLocationProviderClient? = null
    private val activityTracker = AppLifecycleTracker()

    val isInForeground get() = this.activityTracker.isInForeground

    val currentActivity get() = activityTracker.currentActivityReference

    // MARK: - Boilerplate
    private fun increaseCursorWindowSize() {
        try {
            // Reaches a private static CursorWindow field by reflection; if the field is missing
            // or access is refused, the exception is printed and the default size stays.
            val field = CursorWindow::class.java.getDeclaredField("sCursorWindowSize")
            field.isAccessible = true
            field.set(null, 10 * 1024 * 1024) //inflate CursorWindow to 10MB size
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun dispatchToActivity(methodName: String, args: Any? = null, resultToReturn: MethodResult? = null) {
        // Does nothing when no MainActivity is registered or its weak reference has been cleared.
        val mainActivity = MainActivity.instance?.get()
        mainActivity?.apply {
            invokeFlutter(methodName, args, resultToReturn)
        }
    }

    fun startLocationUpdates() {
        // Without background location permission no client is created and no updates are
        // requested.
        if (!LocationHelper.instance.hasBackgroundLocationPermission(this.applicationContext)) {
            return
        }
        try {
            Logger.shared.logDebug(TAG, "Starting location updates")
            if (locationClient == null) {
                locationClient = LocationServices.getFusedLocationProviderClient(this)
            }
            locationClient?.apply {
                val locationRequest = LocationUpdatesBroadcastReceiver.createLocationRequest()
                // Updates are delivered through the PendingIntent built by
                // LocationUpdatesBroadcastReceiver rather than a callback on this object; a
                // SecurityException here is printed and ignored.
                this.requestLocationUpdates(locationRequest, LocationUpdatesBroadcastReceiver.createUpdatesPendingIntent(this@BrzApplication.applicationContext))
            }
        } catch (se: SecurityException) {
            se.printStackTrace()
        }
    }

    fun post(runnable: Runnable) {
        postWithDelay(runnable, 0)
    }

    fun postWithDelay(runnable: Runnable, delayMs: Long? = null) {
        // A null, zero or negative delay posts at once, while 250 runs the runnable after 250 ms;
        // both paths need onCreate to have set mainThreadHandler.
        delayMs?.let {
            if (it >= 1) {
                mainThreadHandler.postDelayed(runnable, it)
                return
            }
        }
        mainThreadHandler.post(runnable)
    }

    fun postClosure(closure: () -> Unit) {
        post {
            closure()
        }
    }

    /**
     * WorkManager starts from this on first use. Work runs only in the default process, named here
     * because the process name is not always known (Robolectric leaves it null).
     */
    override fun getWorkManagerConfiguration(): Configuration =
        Configuration.Builder().setDefaultProcessName(packageName).build()

    // MARK: - Overrides

    override fun onCreate() {
        super.onCreate()
        Logger.shared.logDebug(TAG, "◢◤◢◤◢◤◢◤◢◤◢◤◢◤  ANDROID NEW RUN  ◢◤◢◤◢◤◢◤◢◤◢◤◢◤")
        context = applicationContext
        startTime = System.currentTimeMillis()
        increaseCursorWindowSize()
        val handlerThread = HandlerThread(BrzApplication::class.java.simpleName + "_BackgroundThread")
        handlerThread.start()
        backgroundHandler = Handler(handlerThread.looper)
        // The no-argument Handler binds to the calling thread's Looper, which is the main thread
        // because onCreate runs there.
        mainThreadHandler = Handler()
        Logger.shared.logAnonymous("Application is created!")

        val logTag = BaqiAlertWorker.logTag
        val workTag = BaqiAlertWorker.getTag()

        // Work needs a connected network but runs whatever the battery or charging state.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .setRequiresBatteryNotLow(false)
            .setRequiresCharging(false)
            .build()

        // Fifteen minutes is the shortest interval WorkManager allows for periodic work.
        val work = PeriodicWorkRequest.Builder(BaqiAlertWorker::class.java, 15, TimeUnit.MINUTES)
            .addTag(workTag)
            .setConstraints(constraints)
            .build()
        // KEEP leaves work already enqueued under this unique name in place, so a new launch does
        // not reset the schedule.
        WorkManager.getInstance(this)
            .enqueueUniquePeriodicWork(logTag, ExistingPeriodicWorkPolicy.KEEP, work)

        this.locationReceiver = Broadcasts.register(object: Broadcasts.BroadcastListener {
                override fun onBroadcast(intent: Intent, receiver: Broadcasts.ActionReceiver) {
                    // The two actions are checked independently: "app.sytelio - yoyo" fetches
                    // location, updates widgets and reports foreground to MainActivity, while
                    // "app.sytelio - yo" reports background and refreshes all widgets.
                    if (intent.action == "app.sytelio - yoyo") {
                        LocationHelper.instance.fetchLocation(LocationFetchListenerImpl())
                        LocationHelper.instance.updateWidgets()
                        dispatchToActivity("application_entered_foreground")
                    }
                    if (intent.action == "app.sytelio - yo") {
                        dispatchToActivity("application_entered_background")
                        BaqiMonitorWidgetProvider.refreshAllWidgets(this@BrzApplication.applicationContext)
                    }
                }
            }, "app.sytelio - yo", "app.sytelio - yoyo")
        this.sensorReceiver = Broadcasts.register(LocationSensorListener(), "app.sytelio- LOCATION_SENSOR_TOGGLED")

        // Without this the tracker gets no activity callbacks, and isInForeground and
        // currentActivity keep its initial values.
        registerActivityLifecycleCallbacks(activityTracker)
        startLocationUpdates()
    }

    override fun onTerminate() {
        unregisterActivityLifecycleCallbacks(activityTracker)
        super.onTerminate()
    }

}
