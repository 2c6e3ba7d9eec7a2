// Stand-in for Mapbox's style layers (Layer, LineLayer, FillLayer, SymbolLayer, RasterLayer),
// PropertyValue, PropertyFactory and TransitionOptions. A layer records its source, source layer,
// minimum zoom and properties by their style names.
package com.mapbox.mapboxsdk.style.layers

import com.mapbox.mapboxsdk.style.expressions.Expression

/**
 * Every setting is kept in Kotlin fields here, while Mapbox layers pass each setting on to the
 * native map.
 */
open class Layer(val id: String, val sourceId: String) {
    var sourceLayer: String? = null
    var minZoom = 0f
    val properties = LinkedHashMap<String, Any?>()

    fun setProperties(vararg values: PropertyValue<*>) = values.forEach { properties[it.name] = it.value }

    override fun toString() = id
}

class LineLayer(id: String, sourceId: String) : Layer(id, sourceId)

class FillLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun setFillOpacityTransition(options: TransitionOptions) { properties["fill-opacity-transition"] = options }
}

class SymbolLayer(id: String, sourceId: String) : Layer(id, sourceId)

class RasterLayer(id: String, sourceId: String) : Layer(id, sourceId) {
    fun withProperties(vararg values: PropertyValue<*>): RasterLayer = apply { setProperties(*values) }
}

data class TransitionOptions(val duration: Long, val delay: Long)

class PropertyValue<T>(val name: String, val value: T)

/**
 * Only these properties exist here, while Mapbox's PropertyFactory offers one for each style
 * property, several of them in more than one value type.
 */
object PropertyFactory {
    fun rasterOpacity(value: Float) = PropertyValue("raster-opacity", value)
    fun lineBlur(value: Float) = PropertyValue("line-blur", value)
    fun lineCap(value: String) = PropertyValue("line-cap", value)
    fun lineColor(value: Int) = PropertyValue("line-color", value)
    fun lineColor(value: Expression) = PropertyValue("line-color", value)
    fun lineJoin(value: String) = PropertyValue("line-join", value)
    fun lineOffset(value: Float) = PropertyValue("line-offset", value)
    fun lineOpacity(value: Expression) = PropertyValue("line-opacity", value)
    fun lineWidth(value: Expression) = PropertyValue("line-width", value)
    fun lineWidth(value: Float) = PropertyValue("line-width", value)
    fun fillColor(value: Int) = PropertyValue("fill-color", value)
    fun fillOpacity(value: Expression) = PropertyValue("fill-opacity", value)
    fun fillOutlineColor(value: Int) = PropertyValue("fill-outline-color", value)
    fun fillOutlineColor(value: String) = PropertyValue("fill-outline-color", value)
    fun iconImage(value: String) = PropertyValue("icon-image", value)
    fun iconSize(value: Expression) = PropertyValue("icon-size", value)
    fun iconAnchor(value: String) = PropertyValue("icon-anchor", value)
}
