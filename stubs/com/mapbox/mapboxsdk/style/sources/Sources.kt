// Stand-in for Mapbox's style sources (Source, VectorSource, RasterSource) and TileSet. A source
// holds the features it would render, by source layer. No tiles are fetched: a vector source's
// features come from the data file map_tiles.json (stubs/data), by the tile URL less its query.
package com.mapbox.mapboxsdk.style.sources

import com.google.gson.JsonParser
import com.mapbox.geojson.Feature

open class Source(val id: String) {
    /** The features by source layer. */
    val features = LinkedHashMap<String, List<Feature>>()

    override fun toString() = id
}

class TileSet(val tilejson: String, vararg val tiles: String) {
    var minZoom = 0f
    var maxZoom = 22f
}

class RasterSource(id: String, val tileSet: TileSet, val tileSize: Int) : Source(id)

class VectorSource(id: String, val tileSet: TileSet) : Source(id) {
    init {
        val data = VectorSource::class.java.getResourceAsStream("/map_tiles.json")?.reader()?.use { JsonParser.parseReader(it).asJsonObject }
        // Only the first tile URL is looked up, while Mapbox may fetch tiles from any URL in the
        // tile set.
        data?.getAsJsonObject(tileSet.tiles.first().substringBefore('?'))?.entrySet()?.forEach { (layer, list) ->
            features[layer] = list.asJsonArray.map { Feature(it.asJsonObject) }
        }
    }
}
