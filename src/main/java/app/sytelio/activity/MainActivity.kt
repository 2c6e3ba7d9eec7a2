/*
 * Hosts the Flutter UI and routes native events into it through methodHandler. Every call toward
 * Flutter goes through callFlutter, which queues it until onFlutterReady sets the ready flag and
 * replays the queue in order; that callback also hides the splash overlay. The FrameLayout holding
 * the Flutter view is where the splash and the ad banner are added. Banner size changes are
 * reported to Flutter as a height ratio. Intent extras are read on each resume and each new
 * intent; they open the map screen, send an analytics event or snooze alerts, and are removed once
 * handled.
 */
package app.sytelio.activity

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.sytelio.BrzApplication
import app.sytelio.bl.AdvertisementsManager
import app.sytelio.bl.SplashTip
import app.sytelio.dl.DataManager
import app.sytelio.service.BaqiAlertWorker
import app.sytelio.util.ActivityUtil
import app.sytelio.util.AppLogger
import app.sytelio.util.ChannelCallback
import app.sytelio.util.FlutterBridgeHandler
import app.sytelio.util.FlutterNativeBridge
import app.sytelio.util.PrivateEventBus
import app.sytelio.util.Throttler
import com.google.android.gms.ads.AdView
import com.google.android.gms.maps.model.LatLng
import io.flutter.app.FlutterActivity
import io.flutter.plugins.GeneratedPluginRegistrant
import io.flutter.view.FlutterView
import java.lang.ref.WeakReference

class MainActivity : FlutterActivity(), FlutterBridgeHandler, View.OnLayoutChangeListener {

    companion object {
        /**
         * Held weakly so other code can reach the live activity without keeping a destroyed one in
         * memory; each onCreate overwrites it.
         */
        var shared: WeakReference<MainActivity>? = null
    }

    private lateinit var methodHandler: FlutterNativeBridge
    private lateinit var mainFlutterContainer: FrameLayout


    private val CHANNEL_NAME = "main.sytelio/native_channel"
    private var _isFlutterReady = false
    private var splashView: SplashView? = null
    private var adBanner: AdView? = null


    /**
     * A queued call keeps its callback, so a caller still gets its result even when it called
     * before Flutter signalled readiness.
     */
    fun callFlutter(methodName: String, args: Any? = null, callback: ChannelCallback? = null)
    {

        if (!_isFlutterReady)
            flutterPendingMethods.add(FlutterMethodCall(methodName, args, callback))
        else
            methodHandler.callFlutter(methodName, args, callback)
    }

    /**
     * Only runs once _isFlutterReady is true, so each replayed call goes straight to the bridge
     * instead of being queued again. The calls keep their original order, and the list is cleared
     * after all of them are sent.
     */
    private fun callFlutterPendingMethods() {
        flutterPendingMethods.forEach {
            callFlutter(it.methodName, it.args, it.callback)
        }
        flutterPendingMethods.clear()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }
    class FlutterMethodCall(val methodName: String, val args: Any?, val callback: ChannelCallback?)

    /**
     * Filled by callFlutter while Flutter is not ready and drained by callFlutterPendingMethods.
     */
    val flutterPendingMethods = arrayListOf<FlutterMethodCall>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState ?: Bundle())
        shared = WeakReference<MainActivity>(this)


        _isFlutterReady = false

        methodHandler = FlutterNativeBridge(this)

        GeneratedPluginRegistrant.registerWith(this)

        /**
         * The receiver forwards the coordinates string extra as map_tap and ignores intents
         * without it. Because it goes through callFlutter, a tap that arrives before Flutter is
         * ready is queued.
         */
        mapTapObserver = PrivateEventBus.createNewReceiver(object: PrivateEventBus.BroadcastReceiverListener {
            override fun onBroadcastReceived(intent: Intent, receiver: PrivateEventBus.Receiver) {
                intent.extras?.getString("coordinates")?.apply {
                    callFlutter("map_tap", this)
                }
            }
        }, "app.sytelio - map_tap")

        /**
         * Track the parent of the Flutter view. We will add the ad banner to this FrameLayout
         */

        val shouldSkipSplash = intent?.extras?.getBoolean("SHOULD_SKIP_SPLASH", false) ?: false
        /**
         * The cast throws if the Flutter view's parent is not a FrameLayout.
         */
        mainFlutterContainer = flutterView.parent as FrameLayout

        /**
         * An intent with SHOULD_SKIP_SPLASH true leaves splashView null, so the later addTip,
         * begin and beGone calls do nothing.
         */
        if (!shouldSkipSplash) {
            splashView = SplashView(this)
            mainFlutterContainer.addView(splashView)
        }

        splashTips = DataManager.instance.splashTips


    }

    private var splashTips: ArrayList<SplashTip>? = null

    override fun onResume() {
        super.onResume()
        // A null or empty tip list starts the splash without a tip; otherwise one randomly picked
        // tip is added before begin.
        splashTips?.let { tips ->
            tips.randomOrNull()?.let { tip ->
                splashView?.addTip(tip)
                splashView?.begin()
            }
        } ?: run {
            splashView?.begin()
        }
        // This runs on every resume with the current intent, which is why handleIntent removes
        // each extra it acts on.
        handleIntent(intent)
    }

    private var mapTapObserver: PrivateEventBus.Receiver? = null

    private fun handleIntent(intent: Intent?) {

        // Each flag is removed right after it is read, so a later resume with the same intent does
        // not open the map or snooze again.
        val shouldOpenMap = intent?.extras?.getBoolean("Open map") ?: false
        intent?.removeExtra("Open map")
        if (shouldOpenMap) {
            // Bundle.getDouble returns 0.0 for a missing key, so these values are null only when
            // the intent has no extras at all.
            val latitude = intent?.extras?.getDouble("latitude")
            val longitude = intent?.extras?.getDouble("longitude")
            if (latitude != null && longitude != null) {
                intent?.removeExtra("latitude")
                intent?.removeExtra("longitude")
                openMapScreen(LatLng(latitude, longitude))
            }
        }
        val shouldSnoozeForADay = intent?.extras?.getBoolean("Snooze until tomorrow") ?: false
        intent?.removeExtra("Snooze until tomorrow")

        // The event name is wrapped under event_name in a map and sent through callFlutter, so it
        // waits for Flutter if needed.
        intent?.extras?.getString("analytics_event")?.apply {
            intent?.removeExtra("analytics_event")
            callFlutter("send_analytics_event", mapOf("event_name" to this))
        }

        if (shouldSnoozeForADay) {
            AppLogger.log("Snooze for 24 hours")
            BaqiAlertWorker.snooze()
        }
    }

    private fun findParent(theChild: View): View {
        (theChild.parent as? ViewGroup)?.let {
            return findParent(it)
        } ?: run {
            return theChild
        }
    }

    private fun printAllViews() {
        printSubviews(0, findParent(flutterView))
    }

    private fun printSubviews(level: Int, viewToPrint: View) {
        val builder = StringBuilder()
        (0 until level).forEach {
            builder.append("\t")
        }
        val indenting = builder.toString()
        AppLogger.log(TAG, "$indenting<${viewToPrint.javaClass.simpleName}>")

        (viewToPrint as? ViewGroup)?.apply {
            (0 until childCount).forEach {
                val child = this.getChildAt(it)
                printSubviews(level + 1, child)
            }
        }
        AppLogger.log(TAG, "$indenting</${viewToPrint.javaClass.simpleName}>")
    }

    private val TAG = MainActivity::class.java.simpleName

    private fun onBannerLayoutChanged() {
        adBanner?.apply {
            // The ratio is the Flutter view height divided by the banner height; for example, 1920
            // / 160 gives 12.0. A banner that has no height yet yields 0.0.
            val ratio = if (height > 0) flutterView.height.toDouble() / height else 0.0
            // Bursts of layout changes share the key banner_ad_height_update and an interval of
            // 300, so Flutter does not get one update per layout pass. This call goes to
            // methodHandler directly rather than through the pending queue.
            Throttler.throttle("banner_ad_height_update", Runnable {
                val message = HashMap<String, Any?>()
                message["height_ratio"] = ratio
                AppLogger.log("banner height ratio: ${ratio}")
                methodHandler.callFlutter(
                        "banner_ad_height_update", message,
                        object : ChannelCallback("banner_ad_height_update") {
                            override fun onResult(result: Any?) {
                                AppLogger.log("banner_ad_height_update: $result")
                            }
                        })
            }, 300)
        }
    }

    override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // Only the banner has this activity as its layout listener, and the check keeps any other
        // view from triggering a height update.
        if (v == adBanner)
            onBannerLayoutChanged()
    }

    //MARK: FlutterBridgeHandler
    override fun getFlutterView(): FlutterView {
        return super.getFlutterView()
    }

    override fun share(subject: String, body: String) {

        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        shareIntent.putExtra(Intent.EXTRA_TEXT, body)
        // The chooser lets the user pick which app receives the plain-text subject and body.
        startActivity(Intent.createChooser(shareIntent, "Share via"))


    }

    override fun onFlutterReady() {
        // The flag is set before the replay, so replayed calls are sent rather than queued back
        // into the list being iterated.
        _isFlutterReady = true
        callFlutterPendingMethods()
        splashView?.beGone()

    }

    override fun showAdBanner(shouldPresent: Boolean) {
        // The banner is created once and then kept. The activity registers as its layout listener
        // so that size changes reach onBannerLayoutChanged.
        if (shouldPresent && adBanner == null) {
            adBanner = AdvertisementsManager.generateBanner(this)
            adBanner?.addOnLayoutChangeListener(this)
        }

        adBanner?.apply {
            if (shouldPresent) {
                // A banner already shown in a container is left where it is.
                if (parent == null) mainFlutterContainer.addView(this, FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
                ))
            } else if (parent == mainFlutterContainer) {
                // Hiding acts only when the banner sits in mainFlutterContainer. Through the
                // application's runOnUiThread, it removes the banner, clears adBanner so the next
                // show builds a fresh one, and sends height_ratio 0.0 to Flutter.
                BrzApplication.shared().runOnUiThread {
                    mainFlutterContainer.removeView(adBanner)
                    adBanner = null

                    val message = HashMap<String, Any?>()
                    message["height_ratio"] = 0.0
                    AppLogger.log("removing banner")
                    callFlutter(
                            "banner_ad_height_update", message,
                            object : ChannelCallback("banner_ad_height_update") {
                                override fun onResult(result: Any?) {
                                    AppLogger.log("banner_ad_height_update: $result")
                                }
                            })

                }
            }
        }
    }

    override fun openWebView(urlString: String) {
        val browserIntent = Intent(this, WebViewerActivity::class.java)
        browserIntent.putExtra("URL_STRING", urlString)
        startActivity(browserIntent)
    }

    /**
     * A null location opens the map screen without a location extra. LatLng is Parcelable, so it
     * is put into the intent as it is.
     */
    override fun openMapScreen(location: LatLng?) {
        val browserIntent = Intent(this, BreezoMapsActivity::class.java)
        location?.let {
            browserIntent.putExtra("location", it)
        }
        startActivity(browserIntent)

        ActivityUtil.animateExitToTheLeft(this)
    }


}
