// Stand-in for Mapbox's Style: the loaded style's layers (bottom to top), sources and images. An
// id is added once, as in Mapbox. The obfuscated letters are the ones the app calls.
package com.mapbox.mapboxsdk.maps

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.mapbox.mapboxsdk.style.layers.Layer
import com.mapbox.mapboxsdk.style.sources.Source

class Style(val uri: String) {
    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    val layers = ArrayList<Layer>()
    val sources = LinkedHashMap<String, Source>()
    val images = LinkedHashMap<String, Any>()

    /** addImage (a bitmap) */
    fun a(name: String, image: Bitmap) { images[name] = image }

    /** addImage (a drawable) */
    fun c(name: String, image: Drawable) { images[name] = image }

    /** addLayer, on top */
    fun d(layer: Layer) = insert(layer, layers.size)

    /** addLayerAbove */
    fun e(layer: Layer, above: String) = insert(layer, layers.indexOfFirst { it.id == above } + 1)

    /** addLayerBelow */
    fun g(layer: Layer, below: String) = insert(layer, maxOf(0, layers.indexOfFirst { it.id == below }))

    /** addSource */
    fun h(source: Source) {
        check(source.id !in sources) { "source ${source.id} already exists" }
        sources[source.id] = source
    }

    /** getLayer */
    fun j(id: String): Layer? = layers.firstOrNull { it.id == id }

    /** getSource */
    fun m(id: String): Source? = sources[id]

    /** removeLayer */
    fun v(id: String): Boolean = layers.removeAll { it.id == id }

    /** removeSource */
    fun w(id: String): Boolean = sources.remove(id) != null

    private fun insert(layer: Layer, index: Int) {
        check(j(layer.id) == null) { "layer ${layer.id} already exists" }
        layers.add(index, layer)
    }

    override fun toString() = "style $uri, layers $layers, sources ${sources.values}, images ${images.keys}"
}
