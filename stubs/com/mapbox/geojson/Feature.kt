// Stand-in for Mapbox's GeoJSON Feature: a GeoJSON feature object held as Gson's JsonObject.
package com.mapbox.geojson

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.mapbox.mapboxsdk.geometry.LatLng

/**
 * This Feature is built straight from a JsonObject, while Mapbox builds a Feature through
 * factories such as fromJson or fromGeometry.
 */
class Feature(private val json: JsonObject) {
    fun id(): String? = json.get("id")?.takeUnless { it.isJsonNull }?.asString

    fun properties(): JsonObject? = json.get("properties")?.takeIf { it.isJsonObject }?.asJsonObject

    fun getProperty(name: String): JsonElement? = properties()?.get(name)

    /** The positions of the feature's geometry. */
    val points: List<LatLng>
        get() = ArrayList<LatLng>().also { collect(json.getAsJsonObject("geometry")?.get("coordinates"), it) }

    private fun collect(element: JsonElement?, into: MutableList<LatLng>) {
        if (element !is JsonArray || element.size() == 0) return
        if (element[0].isJsonPrimitive) into.add(LatLng(element[1].asDouble, element[0].asDouble))
        else element.forEach { collect(it, into) }
    }

    override fun toString(): String = json.toString()
}
