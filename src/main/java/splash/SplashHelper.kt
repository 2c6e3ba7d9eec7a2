/*
 * Removes the system splash view as soon as its exit starts, skipping any exit animation.
 */
package splash

import android.app.Activity

/**
 * The system splash screen (API 31 and up) leaves as soon as the activity draws.
 */
object SplashHelper {
    fun install(activity: Activity) {
        activity.splashScreen.setOnExitAnimationListener { splashView -> splashView.remove() }
    }
}
