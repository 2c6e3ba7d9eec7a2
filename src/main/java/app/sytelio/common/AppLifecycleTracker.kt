/*
 * Counts started activities to tell whether the app is in the foreground, sending a local
 * broadcast on each switch. It keeps a weak reference to the most recently started or resumed
 * activity so the tracker does not keep that activity from being collected.
 */
package app.sytelio.common

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import java.lang.ref.WeakReference

class AppLifecycleTracker : Application.ActivityLifecycleCallbacks {

    private val TAG = AppLifecycleTracker::class.java.simpleName

    private var startedCount = 0

    private var currentActivity: WeakReference<Activity>? = null

    private var foreground = false

    val isInForeground: Boolean
        get() = foreground

    val currentActivityReference: Activity?
        get() = if (currentActivity != null) currentActivity!!.get() else null

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    override fun onActivityDestroyed(activity: Activity) {

    }

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = WeakReference(activity)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityStarted(activity: Activity) {
        currentActivity = WeakReference(activity)
        startedCount++
        if (startedCount == 1) {
            foreground = true
            Log.d(TAG, "onActivityStopped: app went to foreground")
            Broadcasts.send("app.sytelio - yoyo")
        }
    }

    override fun onActivityStopped(activity: Activity) {
        startedCount--

        if (startedCount == 0) {
            foreground = false
            Broadcasts.send("app.sytelio - yo")
        }
    }

}
