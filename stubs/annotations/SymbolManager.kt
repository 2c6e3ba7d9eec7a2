// Stand-in for the Mapbox annotation plugin's SymbolManager, its symbol options (SymbolBuilder)
// and symbol (SelectedSymbol), under the names the app calls them. The manager draws its symbols
// through the style, as the plugin does: a source of point features and a symbol layer on top.
package annotations

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.mapbox.geojson.Feature
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.Source

class SymbolBuilder {
    internal val properties = LinkedHashMap<String, Any?>()
    internal var latLng: LatLng? = null

    fun withIconImage(image: String) = apply { properties["icon-image"] = image }
    fun withLatLng(latLng: LatLng) = apply { this.latLng = latLng }
    fun withDraggable(draggable: Boolean) = apply { properties["draggable"] = draggable }
    fun withIconAnchor(anchor: String) = apply { properties["icon-anchor"] = anchor }
    fun withIconOffset(offset: Array<Float>) = apply { properties["icon-offset"] = offset.toList() }
}

/**
 * Starts from its options and can go back to them with reset; the plugin's Symbol has no reset
 * method.
 */
class SelectedSymbol internal constructor(private val options: SymbolBuilder) {
    internal val properties = LinkedHashMap<String, Any?>()
    internal var position: LatLng? = null

    init {
        reset()
    }

    /** Back to the options the symbol was created with. */
    fun reset() {
        properties.clear()
        properties.putAll(options.properties)
        position = options.latLng
    }

    fun setLatLng(latLng: LatLng) {
        position = latLng
    }
}

class SymbolManager(mapView: MapView, mapboxMap: MapboxMap, style: Style) {
    private val symbols = ArrayList<SelectedSymbol>()
    private val source = object : Source("annotations-symbols-${style.layers.size}") {
        override fun toString() = "$id ${symbols.map { it.position }}"
    }
    private val layer = SymbolLayer(source.id, source.id)

    init {
        style.addSource(source)
        style.addLayer(layer)
    }

    fun setIconAllowOverlap(allow: Boolean) { layer.properties["icon-allow-overlap"] = allow }

    fun setTextAllowOverlap(allow: Boolean) { layer.properties["text-allow-overlap"] = allow }

    /**
     * Symbols can only be added here, since there is no delete. The plugin's SymbolManager can
     * delete a symbol and then redraws the rest.
     */
    fun create(options: SymbolBuilder): SelectedSymbol = SelectedSymbol(options).also { symbols.add(it); draw() }

    fun update(symbol: SelectedSymbol) = draw()

    private fun draw() {
        source.features[""] = symbols.map { symbol ->
            val point = symbol.position?.let { mapOf("type" to "Point", "coordinates" to listOf(it.longitude, it.latitude)) }
            Feature(Gson().toJsonTree(mapOf("type" to "Feature", "geometry" to point, "properties" to symbol.properties)) as JsonObject)
        }
    }
}
