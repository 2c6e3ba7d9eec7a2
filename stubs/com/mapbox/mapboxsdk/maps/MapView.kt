// Stand-in for Mapbox's MapView: the view holding one MapboxMap. It hands the map out when ready,
// turns a user's tap (a touch down and up in one place) into a map click, and after each change
// the renderer draws a frame and goes idle, telling its listeners.
package com.mapbox.mapboxsdk.maps

import android.content.Context
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import kotlin.math.hypot

fun interface OnMapReadyCallback {
    fun onMapReady(mapboxMap: MapboxMap)
}

class MapView(context: Context, options: MapboxMapOptions) : FrameLayout(context) {
    fun interface OnDidBecomeIdleListener {
        fun onDidBecomeIdle(fully: Boolean)
    }

    internal val mainHandler = Handler(Looper.getMainLooper())
    private val map = MapboxMap(this, options.camera ?: CameraPosition(LatLng(0.0, 0.0), 0.0))
    private val idleListeners = ArrayList<OnDidBecomeIdleListener>()
    private var frameDue = false
    private var down: PointF? = null

    fun getMapAsync(callback: OnMapReadyCallback) {
        // The map is posted at once here, while in Mapbox it is ready only after the view's
        // lifecycle and renderer have started.
        mainHandler.post { callback.onMapReady(map) }
    }

    /** Told when the renderer has drawn all it had to and is idle. */
    fun addOnDidBecomeIdleListener(listener: OnDidBecomeIdleListener) {
        idleListeners.add(listener)
    }

    /** A change to draw: one frame follows, then the renderer goes idle. */
    internal fun render() {
        if (frameDue) return
        frameDue = true
        mainHandler.post {
            frameDue = false
            idleListeners.toList().forEach { it.onDidBecomeIdle(true) }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> down = PointF(event.x, event.y)
            MotionEvent.ACTION_UP -> down?.takeIf { hypot(it.x - event.x, it.y - event.y) <= ViewConfiguration.get(context).scaledTouchSlop }
                ?.let { map.click(it) }
        }
        return true
    }

    override fun toString() = map.toString()
}
