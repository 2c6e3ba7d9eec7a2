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
import com.google.android.gms.location.LocationServices
import h1.d_2
import h1.m_2
import h1.q_2
import h1.w_2
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import q6.b_2

class BrzApplication : Application() {
    companion object {
        /**
         * Set in init at construction time, so it is already present before onCreate runs.
         */
        private lateinit var _shared: WeakReference<BrzApplication>

        /**
         * Returns null instead of throwing when the reference was never set or has been cleared.
         */
        val sharedOrNull get() = if (::_shared.isInitialized) { _shared.get() } else null
        /**
         * Throws if the reference was never set or has been cleared.
         */
        val shared get() = _shared.get()!!
        val instance get() = shared

        private val TAG = BrzApplication::class.java.simpleName
        lateinit var context: Context
    }

    private var locationReceiver: Broadcasts.ActionReceiver? = null
    private var sensorReceiver: Broadcasts.ActionReceiver? = null

    init {
        _shared = WeakReference(this)
    }

    var startTime: Long = System.currentTimeMillis()
    private var backgroundHandler: Handler? = null
    private lateinit var mainThreadHandler: Handler
    private var locationClient: b_2? = null
    private val activityTracker = AppLifecycleTracker()

    val isInForeground get() = this.activityTracker.isInForeground

    val currentActivity get() = activityTracker.currentActivity

    // MARK: - Boilerplate
    private fun increaseCursorWindowSize() {
        // Any failure, such as the field not existing, is only printed and the default window size
        // stays.
        try {
            val field = CursorWindow::class.java.getDeclaredField("sCursorWindowSize")
            field.isAccessible = true
            field.set(null, 10 * 1024 * 1024) //inflate CursorWindow to 10MB size
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun dispatchToActivity(methodName: String, args: Any? = null, resultToReturn: MethodResult? = null) {
        val mainActivity = MainActivity.instanceReference?.get()
        // Does nothing when no MainActivity is alive.
        mainActivity?.apply {
            invokeFlutter(methodName, args, resultToReturn)
        }
    }

    fun startLocationUpdates() {
        // Returns silently without background location permission, so calling it again after a
        // grant is safe.
        if (!LocationHelper.instance().hasBackgroundLocationPermission(this.applicationContext)) {
            return
        }
        try {
            Logger.shared.logDebug(TAG, "Starting location updates")
            // The client is created once and reused on later calls.
            if (locationClient == null) {
                locationClient = LocationServices.b(this)
            }
            locationClient?.apply {
                val locationRequest = LocationUpdatesBroadcastReceiver.createLocationRequest()
                this.D(locationRequest, LocationUpdatesBroadcastReceiver.createUpdatesPendingIntent(this@BrzApplication.applicationContext))
            }
        } catch (se: SecurityException) {
            se.printStackTrace()
        }
    }

    fun post(runnable: Runnable) {
        postWithDelay(runnable, 0)
    }

    /**
     * A null, zero or negative delay posts without delay; only 1 ms or more is delayed.
     */
    fun postWithDelay(runnable: Runnable, delayMs: Long? = null) {
        delayMs?.let {
            if (it >= 1) {
                mainThreadHandler.postDelayed(runnable, it)
                return
            }
        }
        // mainThreadHandler is set in onCreate, so posting before onCreate throws.
        mainThreadHandler.post(runnable)
    }

    fun postClosure(closure: () -> Unit) {
        post {
            closure()
        }
    }

    // MARK: - Overrides

    override fun onCreate() {
        super.onCreate()
        Logger.shared.logDebug(TAG, "◢◤◢◤◢◤◢◤◢◤◢◤◢◤  ANDROID NEW RUN  ◢◤◢◤◢◤◢◤◢◤◢◤◢◤")
        // Assigned first so the shared context is available to everything later in onCreate.
        context = applicationContext
        startTime = System.currentTimeMillis()
        increaseCursorWindowSize()
        val handlerThread = HandlerThread(BrzApplication::class.java.simpleName + "_BackgroundThread")
        handlerThread.start()
        backgroundHandler = Handler(handlerThread.looper)
        // Built on the thread running onCreate, which is the main thread, so posted work runs
        // there.
        mainThreadHandler = Handler()
        Logger.shared.logAnonymous("Application is created!")

        val logTag = BaqiAlertWorker.logTag
        val workTag = BaqiAlertWorker.TAG

        val constraints = h1.b_2.a_2()
            .b(m_2.CONNECTED)
            .c(false)
            .d(false)
            .a()

        val work = q_2.a_2(BaqiAlertWorker::class.java, 15, TimeUnit.MINUTES)
            .a(workTag)
            .e(constraints)
            .b()
        w_2.e(this)
            .d(logTag, d_2.REPLACE, work)

        this.locationReceiver = Broadcasts.sender.register(object: Broadcasts.BroadcastListener {
                override fun onBroadcast(intent: Intent, receiver: Broadcasts.ActionReceiver) {
                    // An intent matches at most one of the two actions this listener registers
                    // for.
                    if (intent.action == "app.sytelio - yoyo") {
                        LocationHelper.instance().fetchLocation(LocationFetchListenerImpl())
                        LocationHelper.instance().updateWidgets()
                        dispatchToActivity("application_entered_foreground")
                    }
                    if (intent.action == "app.sytelio - yo") {
                        dispatchToActivity("application_entered_background")
                        BaqiMonitorWidgetProvider.helper.refreshAllWidgets(this@BrzApplication.applicationContext)
                    }
                }
            }, "app.sytelio - yo", "app.sytelio - yoyo")
        this.sensorReceiver = Broadcasts.sender.register(LocationSensorReceiver2(), "app.sytelio- LOCATION_SENSOR_TOGGLED")

        registerActivityLifecycleCallbacks(activityTracker)
        // Runs last, after the lifecycle tracker and the receivers are registered.
        startLocationUpdates()
    }

    override fun onTerminate() {
        unregisterActivityLifecycleCallbacks(activityTracker)
        super.onTerminate()
    }

}
