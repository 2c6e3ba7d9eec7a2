/*
 * Applies fixed enter/exit animation pairs through overridePendingTransition. Call these right
 * after startActivity or finish so the pair applies to that transition. The fade-out helper uses
 * the fade-in pair with the roles swapped.
 */
package app.sytelio.util

import android.app.Activity

import app.sytelio.R

class ActivityUtil {
  companion object {
    fun animateExitToTheLeft(activity: Activity) {
      activity.overridePendingTransition(R.anim.enter_left_to_right, R.anim.exit_right_to_left)
    }

    fun animateExitToTheRight(activity: Activity) {
      activity.overridePendingTransition(R.anim.exit_left_to_right, R.anim.enter_right_to_left)
    }

    fun animateFadeInTransition(activity: Activity) {
      activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    fun animateFadeOutTransition(activity: Activity) {
      activity.overridePendingTransition(R.anim.fade_out, R.anim.fade_in)
    }
  }
}
