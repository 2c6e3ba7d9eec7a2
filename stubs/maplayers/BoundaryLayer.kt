// Stand-in for the Mapbox building plugin, under the name the app calls it: it adds the 3D
// buildings layer "mapbox-android-plugin-3d-buildings" (the base style's "composite" source)
// below the given layer, or on top.
package maplayers

import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.Layer

class BoundaryLayer(mapView: MapView, mapboxMap: MapboxMap, style: Style, belowLayer: String?) {
    /**
     * A plain layer with no fill-extrusion filter or paint, unlike the plugin's extrusion layer.
     */
    private val layer = Layer("mapbox-android-plugin-3d-buildings", "composite").apply { sourceLayer = "building" }

    init {
        if (belowLayer != null) style.addLayerBelow(layer, belowLayer) else style.addLayer(layer)
    }

    fun setMinZoom(zoom: Float) { layer.minZoom = zoom }

    fun setVisible(visible: Boolean) { layer.properties["visibility"] = if (visible) "visible" else "none" }
}
