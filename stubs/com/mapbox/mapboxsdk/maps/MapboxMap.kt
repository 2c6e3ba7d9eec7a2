// Stand-in for Mapbox's MapboxMap, its Projection and UiSettings: the camera, the style (loaded a
// moment after it is set, as if fetched), click listeners and the features rendered in a screen
// box. The projection is Web Mercator with 512-pixel tiles, the camera's target at the view's
// centre.
package com.mapbox.mapboxsdk.maps

import android.graphics.PointF
import android.graphics.RectF
import android.view.View
import com.mapbox.geojson.Feature
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdate
import com.mapbox.mapboxsdk.geometry.LatLng
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan

class MapboxMap internal constructor(private val mapView: MapView, camera: CameraPosition) {
    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }

    var cameraPosition: CameraPosition = camera
        private set
    val projection = Projection()
    val uiSettings = UiSettings(mapView.resources.displayMetrics.density)
    private val clickListeners = ArrayList<OnMapClickListener>()
    private val styleCallbacks = ArrayList<Style.OnStyleLoaded>()

    /** The style once loaded, else null. */
    var style: Style? = null
        private set

    fun addOnMapClickListener(listener: OnMapClickListener) {
        clickListeners.add(listener)
    }

    fun setStyle(uri: String, callback: Style.OnStyleLoaded) {
        style = null
        styleCallbacks.add(callback)
        mapView.mainHandler.postDelayed({
            val loaded = Style(uri)
            style = loaded
            styleCallbacks.toList().also { styleCallbacks.clear() }.forEach { it.onStyleLoaded(loaded) }
            mapView.render()
        }, STYLE_LOAD_MS)
    }

    /** Calls back now when the style is loaded, else once it is. */
    fun getStyle(callback: Style.OnStyleLoaded) {
        style?.let { callback.onStyleLoaded(it) } ?: styleCallbacks.add(callback)
    }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.getCameraPosition(this) ?: return
        mapView.render()
    }

    /** Over durationMs; no frames are drawn on the way, the camera arrives at once. */
    fun animateCamera(update: CameraUpdate, durationMs: Int) = moveCamera(update)

    fun triggerRepaint() = mapView.render()

    fun queryRenderedFeatures(point: PointF, vararg layerIds: String): MutableList<Feature> =
        queryRenderedFeatures(RectF(point.x, point.y, point.x, point.y), *layerIds)

    /** The features of the given layers whose bounds meet the box, top layer first. */
    fun queryRenderedFeatures(box: RectF, vararg layerIds: String): MutableList<Feature> {
        val style = style ?: return mutableListOf()
        return style.layers.reversed().filter { it.id in layerIds }.flatMap { layer ->
            style.getSource(layer.sourceId)?.features?.get(layer.sourceLayer ?: "").orEmpty().filter { feature ->
                val points = feature.points.map { projection.toScreenLocation(it) }
                // A feature matches when the box meets the bounding box of its points. Mapbox
                // instead tests the rendered geometry, so here a line can match a tap that lies
                // inside its bounds but away from the line itself.
                points.isNotEmpty() && points.minOf { it.x } <= box.right && box.left <= points.maxOf { it.x } &&
                    points.minOf { it.y } <= box.bottom && box.top <= points.maxOf { it.y }
            }
        }.toMutableList()
    }

    internal fun click(point: PointF) {
        val latLng = projection.fromScreenLocation(point)
        clickListeners.toList().any { it.onMapClick(latLng) }
    }

    override fun toString() = "camera $cameraPosition, ${style ?: "style not loaded"}"

    inner class Projection {
        private fun worldSize() = 512.0 * 2.0.pow(cameraPosition.zoom)

        private fun world(latLng: LatLng): DoubleArray {
            val latitude = Math.toRadians(latLng.latitude)
            return doubleArrayOf((latLng.longitude + 180) / 360 * worldSize(), (1 - ln(tan(PI / 4 + latitude / 2)) / PI) / 2 * worldSize())
        }

        /**
         * Bearing and tilt are not applied here, while Mapbox's projection takes both into
         * account.
         */
        fun toScreenLocation(latLng: LatLng): PointF {
            val point = world(latLng)
            val centre = world(cameraPosition.target)
            return PointF((point[0] - centre[0] + mapView.width / 2.0).toFloat(), (point[1] - centre[1] + mapView.height / 2.0).toFloat())
        }

        fun fromScreenLocation(point: PointF): LatLng {
            val centre = world(cameraPosition.target)
            val x = centre[0] + point.x - mapView.width / 2.0
            val y = centre[1] + point.y - mapView.height / 2.0
            return LatLng(Math.toDegrees(atan(sinh(PI * (1 - 2 * y / worldSize())))), x / worldSize() * 360 - 180)
        }
    }

    companion object {
        /** How long the style takes to load. */
        const val STYLE_LOAD_MS = 300L
    }
}

/** The map's ornaments: the attribution's margins (at first 92 dp left, 4 dp elsewhere) and what a tap on it does. */
class UiSettings(density: Float) {
    private val attributionMargins = intArrayOf(92, 4, 4, 4).map { (it * density).toInt() }.toIntArray()
    var attributionClickListener: View.OnClickListener? = null
        private set

    /**
     * This takes a click listener here, while Mapbox's setAttributionDialogManager takes an
     * AttributionDialogManager.
     */
    fun setAttributionDialogManager(listener: View.OnClickListener) { attributionClickListener = listener }

    fun setAttributionMargins(left: Int, top: Int, right: Int, bottom: Int) = intArrayOf(left, top, right, bottom).copyInto(attributionMargins)

    val attributionMarginLeft get() = attributionMargins[0]

    val attributionMarginTop get() = attributionMargins[1]

    val attributionMarginRight get() = attributionMargins[2]

    val attributionMarginBottom get() = attributionMargins[3]
}
