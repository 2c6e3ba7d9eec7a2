/*
 * Turns on activity-resume handling after parameter rules load in the background. scheduleInit
 * submits InitTask to the executor from r_2.n(). Unless h3.a_2.h.h(context) is true, InitTask
 * loads rules into ParameterRule through loadSettings and then sets enabled. onActivityResumed
 * acts only when enabled and at least one rule is registered. Each method first returns when
 * m3.a_2.d is true and hands caught Throwables to m3.a_2.b.
 */
package app.sessiontracking

import android.app.Activity
import h3.b0_2
import s2.r_2
import app.sessiontracking.d_2

object ActivityLifecycleTracker {
    private val TAG = ActivityLifecycleTracker::class.java.canonicalName
    /**
     * Volatile so that the write from the executor thread is seen by the thread calling
     * onActivityResumed.
     */
    @Volatile private var enabled = false

    object InitTask: Runnable {
        override fun run() {
            if(m3.a_2.d(this))
                return
            try {
                val context = r_2.f()
                if(!h3.a_2.h.h(context)) {
                    // Rules are loaded before enabling, so a resume that sees enabled as true also
                    // sees the loaded rules.
                    fetchSettings(ActivityLifecycleTracker);
                    setEnabled(ActivityLifecycleTracker, true);
                }
            } catch (t:Throwable) {
                m3.a_2.b(t, this);
            }
        }
    }

    private fun loadSettings() {
        if(m3.a_2.d(this)) {
            return
        }
        try {
            val appId = r_2.g()
            val settings = h3.q_2.o(appId, false);
            // A null result or a null rule string leaves the registry unchanged.
            if(settings != null) {
                val rulesFromServer = settings.f();
                if(rulesFromServer != null) {
                    ParameterRule.loadRules(rulesFromServer);
                }
            }
        } catch (t:Throwable) {
            m3.a_2.b(t, this);
        }
    }

    fun setEnabled(tracker: ActivityLifecycleTracker, enabled:Boolean) {
        if(m3.a_2.d(ActivityLifecycleTracker::class.java)) {
            return
        }
        try {
            this.enabled = enabled;
        } catch (t:Throwable) {
            m3.a_2.b(t, ActivityLifecycleTracker::class.java);
        }
    }

    fun fetchSettings(tracker: ActivityLifecycleTracker) {
        if(m3.a_2.d(ActivityLifecycleTracker::class.java)) {
            return
        }
        try {
            tracker.loadSettings();
        } catch (t:Throwable) {
            m3.a_2.b(t, ActivityLifecycleTracker::class.java);
        }
    }

    fun scheduleInit() {
        if(m3.a_2.d(ActivityLifecycleTracker::class.java)) {
            return
        }
        try {
            try {
                val executor = r_2.n();
                executor.execute(InitTask)
            } catch (e:Exception) {
                // Exceptions from getting or using the executor go to b0_2.c0 with TAG, so the
                // outer catch sees only Errors and other non-Exception Throwables.
                b0_2.c0(TAG, e);
            }

        } catch (t:Throwable) {
            m3.a_2.b(t, ActivityLifecycleTracker::class.java);
        }
    }

    fun onActivityResumed(activity:Activity) {
        if(m3.a_2.d(ActivityLifecycleTracker::class.java)) {
            return
        }
        try {
            if(enabled && !ParameterRule.getRules().isEmpty()) {
                d_2.w.e(activity)
            }
        } catch (e:Exception) {
            // tracking failures are ignored
        } catch (t:Throwable) {
            m3.a_2.b(t, ActivityLifecycleTracker::class.java);
        }
    }

}
