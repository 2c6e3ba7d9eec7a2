/*
 * A full-screen splash overlay that is inflated from a layout and shows a zooming background and a
 * logo that grows in once begin() runs. It then fades out and detaches itself from its parent.
 * begin() records the start time and schedules beGone() at the maximum time. beGone() can be
 * called earlier, but it reschedules itself until the minimum time has passed. isBeingRemoved
 * makes sure the fade and onDone happen once. addTip shows a tip text only when the tip is valid.
 */
package app.sytelio.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import app.sytelio.BrzApplication
import app.sytelio.R
import app.sytelio.bl.SplashTip
import app.sytelio.util.Utils

@SuppressLint("ViewConstructor")
class SplashView constructor(parentActivity: Activity) : FrameLayout(parentActivity) {

    private val MINIMUM_SPLASH_TIME: Long = 3000
    private val MAXIMUM_SPLASH_TIME: Long = 10000
    private val FADE_ANIMATION_DURATION: Long = 300

    /**
     * Stays null until begin() runs; beGone() returns early while it is null, so the splash cannot
     * be removed before it has started.
     */
    private var startTime: Long? = null
    /**
     * Set when the fade starts, so that later beGone() calls, such as the scheduled maximum-time
     * call, neither start a second fade nor run onDone again.
     */
    private var isBeingRemoved: Boolean = false

    private val bgImageView: ImageView
    private val logoImageView: ImageView
    private val txtSplashTip: TextView
    private val splashIsInProgress: ProgressBar

    /**
     * Run when the fade-out ends, just before the view removes itself from its parent.
     */
    var onDone: Runnable? = null

    init {
        val vi = LayoutInflater.from(parentActivity)
        // A view under construction has no parent yet, so no root is passed here; the inflated
        // view is added explicitly below.
        val v: View = vi.inflate(R.layout.splash_view, parent as? ViewGroup, false)

        this.addView(v, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        this.bgImageView = v.findViewById(R.id.img_bg_heat_map)
        this.logoImageView = v.findViewById(R.id.img_breezo_image_logo)
        this.txtSplashTip = v.findViewById(R.id.txt_splash_tip)
        this.txtSplashTip.visibility = View.GONE
        this.splashIsInProgress = v.findViewById(R.id.splash_in_progress)
        this.splashIsInProgress.visibility = View.INVISIBLE

        // The logo starts at zero scale so that begin() can grow it to full size.
        this.logoImageView.scaleX = 0.toFloat()
        this.logoImageView.scaleY = 0.toFloat()
    }

    fun begin() {

        // Repeated calls are ignored, so the timeout is not scheduled twice and the animations do
        // not restart.
        if (this.startTime != null) {
            return
        }

        this.startTime = Utils.now()

        // Remove the splash at the latest after MAXIMUM_SPLASH_TIME
        BrzApplication.shared().runOnUiThread({
            this.beGone()
        }, MAXIMUM_SPLASH_TIME)

        // scaleXBy adds to the current scale, so a scale of 1 grows to 11 over a duration longer
        // than the maximum splash time; the zoom is still running when the fade begins.
        this.bgImageView.animate().scaleXBy(10.toFloat()).scaleYBy(10.toFloat()).setDuration(30000).start()
        this.logoImageView.animate().scaleX(1.toFloat()).scaleY(1.toFloat()).setStartDelay(300).setDuration(300).start()
    }

    fun beGone() {

        // A view that is already detached is left alone.
        if (parent == null) {
            return
        }

        if (this.isBeingRemoved) {
            return
        }

        if (this.startTime == null) {
            return
        }

        val now = Utils.now()
        // Example: started at 1000 and called at 2200 gives 1200 elapsed, which is under the 3000
        // minimum.
        val timeUntillNow = now - this.startTime!!

        // Keep the splash visible for at least MINIMUM_SPLASH_TIME
        if (MINIMUM_SPLASH_TIME - timeUntillNow > 0) {

            // Continuing the example, this retries after 1800, when the minimum is reached, and
            // the retry goes through the same checks again.
            BrzApplication.shared().runOnUiThread({
                this.beGone()
            }, MINIMUM_SPLASH_TIME - timeUntillNow)

            return
        }

        // Set before the animation starts, so calls made during the fade return early.
        this.isBeingRemoved = true

        animate().alpha(0.0f).setDuration(FADE_ANIMATION_DURATION).withEndAction {
            this.onDone?.run()
            (parent as? ViewGroup)?.removeView(this)
        }.start()
    }

    @SuppressLint("SetTextI18n")
    fun addTip(tip: SplashTip) {
        // An invalid tip leaves the text view unchanged, which is hidden unless an earlier tip was
        // shown.
        if (tip.isValid()) {
            this.txtSplashTip.text = tip.mainSentence + "\n\n" + tip.author
            this.txtSplashTip.visibility = View.VISIBLE
        }
    }
}
