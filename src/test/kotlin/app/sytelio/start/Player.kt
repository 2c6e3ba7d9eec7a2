/*
 * Plays Flutter's side of the app under Robolectric: it launches MainActivity, sends method calls
 * to native code through the engine's DartExecutor and records every call native code makes back.
 * Replies are stored in replies through a MethodChannel.Result, and call returns only what arrived
 * before settle finished, so a slow answer is missed rather than awaited. run turns one line of a
 * call file into a call, tap, push, wait or lifecycle move; play runs a whole file and report
 * prints the outcome. Construction starts the API server, and close must run to stop it and reset
 * shared statics.
 */
package app.sytelio.start

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.MotionEvent
import apiserver.BaqiApiServer
import app.location.LocationHelper
import app.sytelio.MainActivity
import app.sytelio.api.BaqiApiClient
import app.sytelio.common.AirQualityLabels
import app.sytelio.service.AppFirebaseMessagingService
import app.sytelio.service.BaqiAlertWorker
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.Closeable
import java.io.PrintStream
import java.time.Duration

/**
 * The start's host part. Under Robolectric the app is a device's: BrzApplication comes from the
 * manifest, the device has Play services and is online (unless told otherwise), the stand-in API
 * server runs, MainActivity is launched, and this plays the Flutter side, a call line at a time
 * (see README).
 */
class Player(private val out: PrintStream = System.out, playServices: Boolean = true, online: Boolean = true) : Closeable {
    companion object {
        const val NATIVE_CHANNEL = "main.sytelio/native_channel"

        /** JSON as Flutter's codec delivers it: HashMap, ArrayList, Int for whole numbers, else Double. */
        fun decode(value: Any?): Any? = when (value) {
            is JSONObject -> HashMap<String, Any?>().also { map -> value.keys().forEach { map[it] = decode(value.get(it)) } }
            is JSONArray -> ArrayList<Any?>().also { list -> for (i in 0 until value.length()) list.add(decode(value.get(i))) }
            is Number -> if (value.toDouble() % 1.0 == 0.0 && value.toString().none { it == '.' || it == 'e' || it == 'E' }) value.toInt() else value.toDouble()
            JSONObject.NULL -> null
            else -> value
        }

        /**
         * Null, empty or blank text gives null rather than a parse error.
         */
        fun parseJson(text: String?): Any? = text?.trim()?.takeIf { it.isNotEmpty() }?.let { decode(JSONTokener(it).nextValue()) }
    }

    val app: Application = RuntimeEnvironment.getApplication()
    val server = BaqiApiServer(0)
    var controller: ActivityController<MainActivity>? = null
    val activity: MainActivity? get() = controller?.get()

    /** Each call the native side made to Flutter: "<method> <args>", or "@<channel> <method> <args>". */
    val flutterCalls = ArrayList<String>()

    /** The last reply to each Dart call, by method (async replies included). */
    val replies = HashMap<String, Any?>()

    init {
        if (playServices) {
            // Installing a package with this name makes Play services appear present on the
            // device.
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        }
        server.start()
        // The client is pointed at this server's url for every new Player, after the server has
        // started.
        BaqiApiClient.baseUrl = server.url
        if (online) connectNetwork()
    }

    /** A device's network reaches the internet and is validated; Robolectric's default is neither. */
    fun connectNetwork() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Without an active network there is nothing to mark, and the device stays offline.
        val network = connectivity.activeNetwork ?: return
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
        // Callbacks already registered are also told of the change, so listeners see the device
        // online.
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(network, capabilities) }
    }

    fun launch(intent: Intent = Intent(app, MainActivity::class.java)): Player {
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent)
        this.controller = controller
        // The Dart-side hook goes in after create, once the engine exists, and before start, so
        // calls made during start and resume are recorded; each one is answered with
        // success(null).
        controller.create()
        (controller.get().flutterEngine?.dartExecutor)?.dartSide = { channel, call, callback ->
            val line = (if (channel == NATIVE_CHANNEL) "" else "@$channel ") + "${call.method} ${call.arguments ?: ""}".trim()
            flutterCalls.add(line)
            out.println("-> flutter: $line")
            callback?.success(null)
        }
        controller.start().postCreate(null).resume().visible()
        settle()
        return this
    }

    private fun dart(): DartExecutor? = activity?.flutterEngine?.dartExecutor

    /** A call from Flutter; returns the reply when it came before the looper settled. */
    fun call(method: String, args: Any? = null, channel: String = NATIVE_CHANNEL): Any? {
        out.println("> " + (if (channel == NATIVE_CHANNEL) "" else "@$channel ") + "$method ${args ?: ""}".trim())
        // Clearing the old reply first means a null return shows that no reply came this time.
        replies.remove(method)
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) = reply(method, result)
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = reply(method, "error $errorCode $errorMessage")
            override fun notImplemented() = reply(method, "not implemented")
        }
        val executor = dart()
        // Without an activity the reply is the text "no activity" instead of a call.
        if (executor == null) reply(method, "no activity") else executor.callNative(channel, MethodCall(method, args), result)
        settle()
        return replies[method]
    }

    private fun reply(method: String, value: Any?) {
        replies[method] = value
        out.println("< $method: $value")
    }

    /** Runs the main looper, giving background threads (the API client) a moment to answer. */
    fun settle() {
        // Six rounds of idling with 25 ms sleeps, about 150 ms in all, let replies posted from
        // other threads run before the final idle.
        repeat(6) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(25)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lets time pass, both the looper's clock and the real one (timers run in real time). */
    fun wait(seconds: Double) {
        // Steps of 100 ms advance both clocks together; only whole steps run, so wait(10.5) runs
        // 105 steps and wait(0.05) runs none before settling.
        repeat((seconds * 10).toInt()) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        settle()
    }

    /** The platform view Flutter created with this id. */
    fun view(id: Int): PlatformView? = activity?.flutterEngine?.platformViewsController?.views?.get(id)

    /** A user's tap on a platform view, at (x, y) in its pixels. */
    fun tap(id: Int, x: Float, y: Float) {
        out.println("> tap $id $x $y")
        val view = view(id)?.getView()
        // A down and an up at the same point form a click; when no view has this id, nothing is
        // dispatched.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { view?.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, it, x, y, 0)) }
        settle()
    }

    fun background() {
        controller?.pause()?.stop()
        settle()
    }

    fun foreground() {
        controller?.restart()?.resume()
        settle()
    }

    /** A push message as FCM delivers it: an intent whose extras are the message starts the service. */
    fun push(intent: Intent) {
        // A new service is created for every push and handed the intent as a start command.
        Robolectric.buildService(AppFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
        settle()
    }

    /** The user taps the last listed notification: MainActivity (single top) gets its content intent. */
    fun tap() {
        // The saved intent of the notification's PendingIntent is what a tap would send.
        val intent = shadowOf(notifications().last().contentIntent).savedIntent
        // A live controller receives it as a new intent; otherwise the activity is launched with
        // it.
        controller?.newIntent(intent) ?: launch(intent)
        settle()
    }

    fun intentOf(line: String): Intent {
        val rest = line.removePrefix("intent").trim()
        val action = rest.substringBefore(' ')
        val intent = Intent(app, MainActivity::class.java)
        // The action "-" leaves the intent without one; for example intent - {"n":1,"ok":true}
        // adds an Int extra n and a Boolean extra ok, and any other value is stored as text.
        if (action != "-") intent.action = action
        (parseJson(rest.substringAfter(' ', "")) as? Map<*, *>)?.forEach { (key, value) ->
            when (value) {
                is Int -> intent.putExtra(key.toString(), value)
                is Double -> intent.putExtra(key.toString(), value)
                is Boolean -> intent.putExtra(key.toString(), value)
                else -> intent.putExtra(key.toString(), value?.toString())
            }
        }
        return intent
    }

    /** One line of a call file. */
    fun run(line: String) {
        val text = line.trim()
        when {
            text.isEmpty() || text.startsWith("#") -> return
            text == "background" -> background()
            text == "foreground" -> foreground()
            text.startsWith("view ") -> text.split(" ", limit = 4).let {
                // A line view <type> <id> <json> becomes a create call on flutter/platform_views,
                // and the JSON params are optional.
                call("create", hashMapOf("id" to it[2].toInt(), "viewType" to it[1], "params" to parseJson(it.getOrNull(3))), "flutter/platform_views")
            }
            text.startsWith("tap ") -> text.split(" ").let { tap(it[1].toInt(), it[2].toFloat(), it[3].toFloat()) }
            text == "tap" -> tap()
            // push, with optional JSON after it, becomes an intent line with the messaging event
            // action, so the JSON's keys become extras.
            text == "push" || text.startsWith("push ") -> push(intentOf("intent com.google.firebase.MESSAGING_EVENT" + text.removePrefix("push")))
            text.startsWith("wait ") -> wait(text.removePrefix("wait ").trim().toDouble())
            text.startsWith("@") -> {
                val channel = text.substring(1).substringBefore(' ')
                val rest = text.substringAfter(' ', "")
                // A line @<channel> <method> <json> sends the call on that channel instead of the
                // native one.
                call(rest.substringBefore(' '), parseJson(rest.substringAfter(' ', "")), channel)
            }
            else -> call(text.substringBefore(' '), parseJson(text.substringAfter(' ', "")))
        }
    }

    /** A whole call file: an optional first "intent" line, then calls; none plays on_flutter_is_ready. */
    fun play(lines: List<String>) {
        val calls = lines.filter { it.isNotBlank() && !it.trim().startsWith("#") }
        val first = calls.firstOrNull()
        // A first line starting with intent sets the launch intent and is not played as a call.
        launch(if (first != null && first.trim().startsWith("intent")) intentOf(first) else Intent(app, MainActivity::class.java))
        val rest = if (first != null && first.trim().startsWith("intent")) calls.drop(1) else calls
        (rest.ifEmpty { listOf("on_flutter_is_ready") }).forEach { run(it) }
        report()
    }

    fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** Each platform view's state, the title and text of each notification posted, and each activity started with its extras. */
    fun report() {
        activity?.flutterEngine?.platformViewsController?.views?.forEach { (id, view) -> out.println("view $id: $view") }
        notifications().forEach {
            out.println("notification: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
        val application = shadowOf(app)
        while (true) {
            val started = application.nextStartedActivity ?: break
            // Started activities are drained one by one, so each is reported once.
            val extras = started.extras?.let { bundle -> bundle.keySet().associateWith { bundle.get(it) } }
            out.println("activity: ${started.component?.className ?: started.action} ${started.dataString ?: ""} ${extras ?: ""}".trim())
        }
    }

    /** Ends the run: the activity and the server stop, and the statics one run leaves are reset. */
    override fun close() {
        // The activity is torn down before the server stops; the statics below outlive a Player
        // and would otherwise carry over into the next one.
        controller?.pause()?.stop()?.destroy()
        server.stop()
        BaqiAlertWorker.lastCall = null
        AirQualityLabels.setTranslations(HashMap<Any, Any>())
        // LocationHelper's client and last fix belong to this run's application.
        listOf("locationClient", "lastLocation").forEach {
            LocationHelper::class.java.getDeclaredField(it).apply { isAccessible = true }.set(LocationHelper.instance, null)
        }
    }
}
