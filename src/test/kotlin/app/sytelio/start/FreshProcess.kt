/*
 * Clears, in Robolectric's environment-setup hook, the static fields holding WorkManagerImpl's
 * default and delegated instances and LocalBroadcastManager's instance.
 */
package app.sytelio.start

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.impl.WorkManagerImpl
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * A device starts each app in a new process; Robolectric keeps one for many tests. Before each
 * test's Application is created, the process-wide singletons it sets up (WorkManager, the local
 * broadcast manager) are dropped, so it gets its own, as in a new process.
 */
class FreshProcess : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        // Reflection lifts each field's access check, and a null receiver makes set write the
        // static field.
        listOf(WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance",
            LocalBroadcastManager::class.java to "mInstance").forEach { (type, name) ->
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }
}
