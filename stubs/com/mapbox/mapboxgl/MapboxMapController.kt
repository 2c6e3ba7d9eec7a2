// Stand-in for the mapbox_gl plugin's MapboxMapController: a platform view holding a MapView, and
// the map's channel "plugins.flutter.io/mapbox_maps_<id>". When the map is ready it loads the
// style and tells Flutter "map#onStyleLoaded"; a click goes to Flutter as "map#onMapClick";
// "camera#move" and "camera#animate" move the camera.
package com.mapbox.mapboxgl

import android.content.Context
import android.view.View
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.MapboxMapOptions
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

/**
 * This stub ignores the access token, lifecycle provider and annotation order, which the plugin
 * uses.
 */
open class MapboxMapController(
    id: Int,
    val context: Context,
    binaryMessenger: BinaryMessenger,
    lifecycleProvider: MapboxMapsPlugin.LifecycleProvider?,
    options: MapboxMapOptions,
    accessToken: String,
    private val styleStringInitial: String?,
    annotationOrder: MutableList<String>,
) : PlatformView, MethodChannel.MethodCallHandler, OnMapReadyCallback, MapboxMap.OnMapClickListener {
    val methodChannel = MethodChannel(binaryMessenger, "plugins.flutter.io/mapbox_maps_$id")
    val mapView = MapView(context, options)
    val density = context.resources.displayMetrics.density
    lateinit var mapboxMap: MapboxMap

    fun init() {
        methodChannel.setMethodCallHandler(this)
        mapView.getMapAsync(this)
    }

    override fun getView(): View = mapView

    /**
     * Only the channel handler is dropped here, while the plugin also destroys the map view.
     */
    override fun dispose() = methodChannel.setMethodCallHandler(null)

    override fun onMapReady(mapboxMap: MapboxMap) {
        this.mapboxMap = mapboxMap
        mapboxMap.addOnMapClickListener(this)
        mapboxMap.setStyle(styleStringInitial ?: "mapbox://styles/mapbox/streets-v11") {
            methodChannel.invokeMethod("map#onStyleLoaded", null)
        }
    }

    override fun onMapClick(point: LatLng): Boolean {
        val screen = mapboxMap.projection.toScreenLocation(point)
        methodChannel.invokeMethod("map#onMapClick",
            mapOf("x" to screen.x.toDouble(), "y" to screen.y.toDouble(), "lng" to point.longitude, "lat" to point.latitude))
        return true
    }

    /**
     * Only the camera calls are handled here. The plugin answers many more, such as style, symbol
     * and line calls, which get notImplemented in this stub.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "camera#move", "camera#animate" -> {
                val update = Convert.toCameraUpdate(call.argument("cameraUpdate"), mapboxMap, density)
                if (update != null) {
                    if (call.method == "camera#move") mapboxMap.moveCamera(update) else mapboxMap.animateCamera(update, call.argument<Int>("duration") ?: 300)
                }
                result.success(update != null)
            }
            else -> result.notImplemented()
        }
    }

    override fun toString() = mapView.toString()
}
