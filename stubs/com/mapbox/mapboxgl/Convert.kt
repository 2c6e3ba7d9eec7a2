// Stand-in for the mapbox_gl plugin's Convert: Flutter's camera values to Mapbox's. A position is
// {"target": [lat, lng], "zoom": z}; an update is ["newCameraPosition", position],
// ["newLatLng", [lat, lng]] or ["newLatLngZoom", [lat, lng], zoom].
package com.mapbox.mapboxgl

import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdate
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap

object Convert {
    /**
     * Here mapboxMap and density are ignored and only three update kinds are read, so any other
     * kind gives null. The plugin also handles scroll, zoom and bounds updates and throws on a
     * kind it cannot read.
     */
    fun toCameraUpdate(o: Any?, mapboxMap: MapboxMap, density: Float): CameraUpdate? {
        val data = o as? List<*> ?: return null
        val position = when (data.firstOrNull()) {
            "newCameraPosition" -> toCameraPosition(data[1])
            "newLatLng" -> CameraPosition.Builder().target(toLatLng(data[1])).build()
            "newLatLngZoom" -> CameraPosition.Builder().target(toLatLng(data[1])).zoom((data[2] as Number).toDouble()).build()
            else -> null
        }
        return position?.let { CameraUpdateFactory.newCameraPosition(it) }
    }

    /**
     * Bearing and tilt are not read here, while the plugin also takes them from the position map.
     */
    fun toCameraPosition(o: Any?): CameraPosition? {
        val data = o as? Map<*, *> ?: return null
        val builder = CameraPosition.Builder()
        data["target"]?.let { builder.target(toLatLng(it)) }
        (data["zoom"] as Number?)?.let { builder.zoom(it.toDouble()) }
        return builder.build()
    }

    private fun toLatLng(o: Any?): LatLng {
        val data = o as List<*>
        return LatLng((data[0] as Number).toDouble(), (data[1] as Number).toDouble())
    }
}
