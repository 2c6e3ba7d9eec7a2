/*
 * Stores a weak static reference to itself at process start, then creates a background
 * HandlerThread and a main-thread Handler, applies Firestore settings and enqueues periodic alert
 * work. It also subscribes to two event-bus actions and relays them to Flutter through
 * MainActivity as foreground or background calls. The companion helpers reach the instance through
 * the weak reference, so they work only after onCreate has run. Tasks posted to the background
 * handler run one at a time on one thread, and every runOnUiThread overload ends in a single
 * method that posts to the main looper.
 */
package app.sytelio

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import app.sytelio.activity.MainActivity
import app.sytelio.service.BaqiAlertWorker
import app.sytelio.util.AppLifecycleTracker
import app.sytelio.util.AppLogger
import app.sytelio.util.ChannelCallback
import app.sytelio.util.PrivateEventBus
import app.sytelio.util.RunnableWithExtra
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import io.flutter.app.FlutterApplication
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

class BrzApplication : FlutterApplication() {
    private val activitiesTracker = AppLifecycleTracker()

    override fun onCreate() {
        super.onCreate()
        // This assignment must come first, because the companion helpers read _shared and reading
        // the lateinit field before it is set throws.
        _shared = WeakReference(this) // Set the reference to the Application

        // Start background-thread
        val bgThread = HandlerThread("${BrzApplication::class.java.simpleName}_BackgroundThread").apply { start() }
        // Posted tasks run one after another on this single thread, which is never quit, so it
        // lasts as long as the process.
        appBackgroundHandler = Handler(bgThread.looper)
        // The no-argument Handler binds to the calling thread's looper, and onCreate runs on the
        // main thread, so this handler posts to the UI thread.
        mainThreadHandler = Handler()

        // Firebase
        FirebaseFirestore.getInstance().firestoreSettings = FirebaseFirestoreSettings.Builder().setTimestampsInSnapshotsEnabled(true).build()

        // Alerts
        AppLogger.log("Application is created!")
        if (!registerAlertJobService()) {
            AppLogger.error(TAG, "Failed to schedule background job!")
        }

        // Actions are compared with ==, so each intent triggers at most one of the two Flutter
        // calls, and only for these exact action strings.
        this.applicationStateObserver = PrivateEventBus.createNewReceiver(object : PrivateEventBus.BroadcastReceiverListener {
            override fun onBroadcastReceived(lastIntent: Intent, receiver: PrivateEventBus.Receiver) {
                if (lastIntent.action == "app.sytelio - yoyo") {
                    callFlutter("application_entered_foreground")
                }
                if (lastIntent.action == "app.sytelio - yo") {
                    callFlutter("application_entered_background")
                }
            }
        }, "app.sytelio - yo", "app.sytelio - yoyo")

        // The tracker is registered last, so it sees activity lifecycle events only from this
        // point on, and isInForeground and topActivity answer from its state.
        registerActivityLifecycleCallbacks(this.activitiesTracker)
    }

    // Helpers
    fun isInForeground(): Boolean = this.activitiesTracker.isApplicationInForeground()

    private fun callFlutter(methodName: String, args: Any? = null, callback: ChannelCallback? = null) {
        // If no MainActivity reference is stored or it has been collected, the call is dropped
        // silently and the callback is never invoked.
        MainActivity.shared?.get()?.callFlutter(methodName, args, callback)
    }

    // Utils
    fun isReleaseVersion() = true

    private val TAG = BrzApplication::class.simpleName.toString()

    // Threads
    private lateinit var appBackgroundHandler: Handler
    private lateinit var mainThreadHandler: Handler

    // Alerts
    internal fun registerAlertJobService(): Boolean {
        // Work scheduled with this constraint runs only while a network connection is available.
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

        val request = PeriodicWorkRequest.Builder(BaqiAlertWorker::class.java, 15, TimeUnit.MINUTES).addTag(BaqiAlertWorker.TAG).setConstraints(constraints).build()
        // KEEP leaves periodic work already queued under this unique name, and its schedule, as it
        // is, so each process start leaves exactly one schedule. 15 minutes is the shortest
        // interval WorkManager accepts for periodic work.
        WorkManager.getInstance().enqueueUniquePeriodicWork(BaqiAlertWorker.NAME, ExistingPeriodicWorkPolicy.KEEP, request)

        return true
    }

    private var applicationStateObserver: PrivateEventBus.Receiver? = null

    fun runOnUiThread(runnable: Runnable) = runOnUiThread(runnable, 0)
    /**
     * A null delay is posted immediately, for example delay 0 goes to post while delay 250 goes to
     * postDelayed with 250 ms.
     */
    fun runOnUiThread(runnable: Runnable, delay: Long?) {
        // Delays below 1 ms are posted without delay
        if (delay != null && delay >= 1) {
            this.mainThreadHandler.postDelayed(runnable, delay)
        } else {
            this.mainThreadHandler.post(runnable)
        }
    }

    fun runOnUiThread(closure: () -> Unit) = this.runOnUiThread(Runnable(closure))
    fun runOnUiThread(closure: () -> Unit, delay: Long) = this.runOnUiThread(Runnable(closure), delay)

    fun topActivity(): Activity? {
        return this.activitiesTracker.topActivity()
    }

    companion object {
        /**
         * Because the reference is weak, get() can return null once the Application is
         * unreachable, and then the !! in the getters throws a NullPointerException.
         */
        private lateinit var _shared: WeakReference<BrzApplication>

        // Helpers
        @JvmStatic
        fun sharedInstance(): BrzApplication = _shared.get()!!

        fun shared(): BrzApplication = _shared.get()!!
        val instance: BrzApplication
            get() = shared()

        // Background thread
        @JvmStatic
        fun runInBackgroundThread(bgTask: RunnableWithExtra) {
            sharedInstance().appBackgroundHandler.post(bgTask)
        }

        @JvmStatic
        fun cancelBackgroundThread(bgTask: RunnableWithExtra) {
            // Removes only pending posts of this same task instance, and a run that has already
            // started on the background thread is not interrupted.
            sharedInstance().appBackgroundHandler.removeCallbacks(bgTask)
        }
    }
}
