// Stand-in for Mapbox's style layers (Layer, LineLayer, FillLayer, SymbolLayer, RasterLayer),
// PropertyValue, PropertyFactory and TransitionOptions. A layer records its source, source layer,
// minimum zoom and properties by their style names. The obfuscated letters are the ones the app
// calls; each says which property it sets.
package com.mapbox.mapboxsdk.style.layers

import com.mapbox.mapboxsdk.style.expressions.Expression

open class Layer(val id: String, val sourceId: String) {
    var sourceLayer: String? = null
    var minZoom = 0f
    val properties = LinkedHashMap<String, Any?>()

    /** setProperties */
    fun h(vararg values: PropertyValue<*>) = values.forEach { properties[it.name] = it.value }

    override fun toString() = id
}

class LineLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    /** setSourceLayer */
    fun j(sourceLayer: String) { this.sourceLayer = sourceLayer }
}

class FillLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    /** setSourceLayer */
    fun k(sourceLayer: String) { this.sourceLayer = sourceLayer }

    /** setFillOpacityTransition */
    fun i(options: TransitionOptions) { properties["fill-opacity-transition"] = options }
}

class SymbolLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    /** setSourceLayer */
    fun k(sourceLayer: String) { this.sourceLayer = sourceLayer }
}

class RasterLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    /** withProperties */
    fun i(vararg values: PropertyValue<*>): RasterLayer = apply { h(*values) }
}

data class TransitionOptions(val duration: Long, val delay: Long)

class PropertyValue<T>(val name: String, val value: T)

object PropertyFactory {
    fun rasterOpacity(value: Float) = PropertyValue("raster-opacity", value)
    fun K(value: Float) = PropertyValue("line-blur", value)
    fun L(value: String) = PropertyValue("line-cap", value)
    fun M(value: Int) = PropertyValue("line-color", value)
    fun N(value: Expression) = PropertyValue("line-color", value)
    fun Q(value: String) = PropertyValue("line-join", value)
    fun S(value: Float) = PropertyValue("line-offset", value)
    fun T(value: Expression) = PropertyValue("line-opacity", value)
    fun V(value: Expression) = PropertyValue("line-width", value)
    fun W(value: Float) = PropertyValue("line-width", value)
    fun k(value: Int) = PropertyValue("fill-color", value)
    fun p(value: Expression) = PropertyValue("fill-opacity", value)
    fun q(value: Int) = PropertyValue("fill-outline-color", value)
    fun s(value: String) = PropertyValue("fill-outline-color", value)
    fun D(value: String) = PropertyValue("icon-image", value)
    fun I(value: Expression) = PropertyValue("icon-size", value)
    fun w(value: String) = PropertyValue("icon-anchor", value)
}
