// Stand-in for Mapbox's Style: the loaded style's layers (bottom to top), sources and images. An
// id is added once, as in Mapbox.
package com.mapbox.mapboxsdk.maps

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.mapbox.mapboxsdk.style.layers.Layer
import com.mapbox.mapboxsdk.style.sources.Source

class Style(val uri: String) {
    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    /**
     * Layers, sources and images are plain public collections here, while Mapbox keeps them in the
     * native map and gives them out through getLayers, getSources and getImage.
     */
    val layers = ArrayList<Layer>()
    val sources = LinkedHashMap<String, Source>()
    val images = LinkedHashMap<String, Any>()

    fun addImage(name: String, image: Bitmap) { images[name] = image }

    fun addImage(name: String, image: Drawable) { images[name] = image }

    /** On top. */
    fun addLayer(layer: Layer) = insert(layer, layers.size)

    fun addLayerAbove(layer: Layer, above: String) = insert(layer, layers.indexOfFirst { it.id == above } + 1)

    fun addLayerBelow(layer: Layer, below: String) = insert(layer, maxOf(0, layers.indexOfFirst { it.id == below }))

    fun addSource(source: Source) {
        check(source.id !in sources) { "source ${source.id} already exists" }
        sources[source.id] = source
    }

    fun getLayer(id: String): Layer? = layers.firstOrNull { it.id == id }

    fun getSource(id: String): Source? = sources[id]

    fun removeLayer(id: String): Boolean = layers.removeAll { it.id == id }

    fun removeSource(id: String): Boolean = sources.remove(id) != null

    private fun insert(layer: Layer, index: Int) {
        check(getLayer(layer.id) == null) { "layer ${layer.id} already exists" }
        layers.add(index, layer)
    }

    override fun toString() = "style $uri, layers $layers, sources ${sources.values}, images ${images.keys}"
}
