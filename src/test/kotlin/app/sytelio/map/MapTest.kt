/*
 * Creates Mapbox platform views through Player's "view" command and drives them over the map
 * method channel. The checks cover the layers and sources built from the config, how the tile key
 * is added, camera updates that move the selected-location marker, taps that move the marker or
 * zoom to a fire, and notices that fires are visible when the map goes idle. The helper map()
 * returns the BrzMapController for a view id. Most tests wait for the style to load, because the
 * layers, sources and tap handling depend on it.
 */
package app.sytelio.map

import app.sytelio.start.Player
import com.mapbox.mapboxgl.BrzMapController
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.sources.RasterSource
import com.mapbox.mapboxsdk.style.sources.VectorSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import telemetry.Telemetry

/** The air-quality and fires map, created and driven from Flutter's side through the start. */
@RunWith(RobolectricTestRunner::class)
class MapTest {
    /**
     * A tile template with {z}/{x}/{y} placeholders. Only "?key=K1" is expected to be appended to
     * it.
     */
    private val fires = "https://tiles.example/v1/fire/active/current-conditions/{z}/{x}/{y}.pbf"
    /**
     * The initial target is where the selected-location marker starts. The mapConfig key is
     * appended to every tile URL.
     */
    private val config = """{"initialCameraPosition":{"target":[38.5,-122.5],"zoom":4},"mapConfig":{"sytelioKey":"K1",""" +
        """"airQualityTilesUrl":"https://tiles.example/baqi","airQualityRoadsVectorUrl":"https://tiles.example/roads","firesVectorUrl":"$fires"}}"""
    /**
     * The channel name ends in 1, matching the default view id that map() creates.
     */
    private val channel = "plugins.flutter.io/mapbox_maps_1"

    /**
     * Launches the activity only if none exists, so a second map can be added to the same run.
     * When load is true it waits 0.4 s for the style to load.
     */
    private fun Player.map(params: String = config, id: Int = 1, load: Boolean = true): BrzMapController {
        if (activity == null) launch()
        run("view plugins.flutter.io/mapbox_gl $id $params")
        if (load) wait(0.4)
        return view(id) as BrzMapController
    }

    private fun BrzMapController.style(): Style = mapboxMap.style!!
    /**
     * Finds the first source whose id starts with "annotations" and takes the single point of its
     * features under the "" key. The test expects exactly one marker.
     */
    private fun BrzMapController.marker() = style().sources.values.first { it.id.startsWith("annotations") }.features[""]!!.single().points.single()
    private fun Player.camera(update: List<Any>, method: String = "camera#move") = call(method, hashMapOf("cameraUpdate" to update), channel)
    private fun at(lat: Double, lng: Double) = arrayListOf(lat, lng)

    @Test
    fun theReadyMapLoadsItsStyleWithTheAirQualityAndFireLayers() = Player().use { p ->
        Telemetry.setTelemetryEnabled(true)
        val map = p.map()
        val style = map.style()
        // The ready map is expected at zoom 10, even though the config asks for an initial zoom of
        // 4.
        assertEquals(10.0, map.mapboxMap.cameraPosition.zoom, 0.0)
        assertEquals(listOf("air-quality-tiles", "air-quality-roads", "mapbox-android-plugin-3d-buildings", "burnt-areas-basic",
            "burnt-areas-outlines", "burnt-areas-decorations", "active-fires-basic", "active-fires-outlines", "active-fires-decorations",
            "active-fires-markers"), style.layers.map { it.id }.dropLast(1))
        // The air-quality tile URL gets "&key=" after a "?" that is added when the URL has none,
        // giving "?&key=K1". The roads and fire URLs get a plain "?key=K1".
        assertEquals("https://tiles.example/baqi?&key=K1", (style.getSource("air-quality-tiles") as RasterSource).tileSet.tiles.single())
        assertEquals("https://tiles.example/roads?key=K1", (style.getSource("air-quality-roads") as VectorSource).tileSet.tiles.single())
        assertEquals("$fires?key=K1", (style.getSource("fire-polygons") as VectorSource).tileSet.tiles.single())
        val roads = style.getLayer("air-quality-roads")!!.properties
        assertTrue(roads["line-color"].toString().startsWith("""["interpolate",["linear"],["get","baqi"],0,["rgba",82,0,133,0.85],10,"""))
        assertTrue(roads["line-width"].toString().startsWith("""["interpolate",["linear"],["zoom"],6.0,["step",["get","road_width"],1,0,0.2,"""))
        assertEquals(LatLng(38.5, -122.5), map.marker())
        assertEquals(setOf("active-fires-markers", "SELECTED_LOCATION_MARKER", "ACTIVE_FIRE_MARKER"), style.images.keys)
        assertFalse(Telemetry.enabled)

        // With empty tile and fire URLs, only the 3D buildings layer is added. Map id 2 uses a
        // separate view.
        val blank = p.map("""{"mapConfig":{"airQualityTilesUrl":"","firesVectorUrl":""}}""", id = 2)
        assertEquals(listOf("mapbox-android-plugin-3d-buildings"), blank.style().layers.map { it.id }.dropLast(1))
    }

    @Test
    fun replacingTheTilesLayerSwapsItsSourceUrl() = Player().use { p ->
        val style = p.map().style()
        p.call("map#replaceAirQualityTilesLayer", hashMapOf("url" to "https://tiles.example/v2?day=1"), channel)
        // The call is answered, and its reply is recorded under the method name.
        assertTrue(p.replies.containsKey("map#replaceAirQualityTilesLayer"))
        val source = style.getSource("air-quality-tiles") as RasterSource
        // The URL already has a query, so the key is joined with "&" to the existing "?day=1".
        assertEquals("https://tiles.example/v2?day=1&key=K1", source.tileSet.tiles.single())
        // The new source keeps the tiles layer first, under the roads layer.
        assertEquals(listOf("air-quality-tiles", "air-quality-roads"), style.layers.take(2).map { it.id })

        assertEquals("error missing_url No url given", p.call("map#replaceAirQualityTilesLayer", hashMapOf<String, Any>(), channel))
        // A missing URL returns an error and leaves the same source object in place.
        assertSame(source, style.getSource("air-quality-tiles"))
    }

    @Test
    fun cameraMovesTakeTheSelectedLocationMarkerAlong() = Player().use { p ->
        val map = p.map()
        // A move answers true, and the marker follows the new target.
        assertEquals(true, p.camera(arrayListOf("newLatLng", at(40.0, -120.0))))
        assertEquals(LatLng(40.0, -120.0), map.marker())
        p.camera(arrayListOf("newCameraPosition", hashMapOf("target" to at(41.0, -121.0), "zoom" to 12)), "camera#animate")
        assertEquals(LatLng(41.0, -121.0), map.marker())
        assertEquals(12.0, map.mapboxMap.cameraPosition.zoom, 0.0)
        p.camera(arrayListOf("newLatLng", at(41.5, -121.0)), "camera#animate")
        // An animated move to a plain target also sets the attribution margin to the value
        // asserted here.
        assertEquals(23, map.mapboxMap.uiSettings.attributionMarginLeft)
    }

    @Test
    fun aTapOnNoFireMovesTheMarkerAndOneBeforeTheFireLayerIsConsumed() = Player().use { p ->
        val map = p.map(load = false)
        p.tap(1, 160f, 235f)
        p.wait(0.4)
        assertFalse(p.flutterCalls.any { "map#onMapClick" in it })

        p.camera(arrayListOf("newLatLng", at(40.0, -120.0)))
        p.run("tap 1 100 100")
        // The marker is moved to wherever the tapped screen point projects on the map.
        val tapped = map.mapboxMap.projection.fromScreenLocation(android.graphics.PointF(100f, 100f))
        assertEquals(tapped, map.marker())
        assertTrue(p.flutterCalls.last().startsWith("@$channel map#onMapClick {x=100.0, y=100.0"))
    }

    @Test
    fun aTapOnAFireZoomsInWhenFarOutAndShowsItWhenClose() = Player().use { p ->
        val map = p.map()
        // At zoom 4 the fire tap only zooms to 8 and centres on the fire's coordinates. It sends
        // no fire#onTap.
        p.camera(arrayListOf("newLatLngZoom", at(38.5, -122.5), 4))
        p.tap(1, 160f, 235f)
        assertEquals(LatLng(38.52, -122.48), map.mapboxMap.cameraPosition.target)
        assertEquals(8.0, map.mapboxMap.cameraPosition.zoom, 0.0)
        assertFalse(p.flutterCalls.any { "fire#onTap" in it })

        p.camera(arrayListOf("newLatLngZoom", at(38.5, -122.5), 10))
        // At zoom 10 the tap sends the fire's feature properties to Flutter and centres on the
        // fire. The selected-location marker stays where it was.
        p.tap(1, 170f, 240f)
        assertEquals("@$channel fire#onTap {fireFeatureMap={IncidentName=Ridge Fire, CurrentLat=38.52, CurrentLon=-122.48, Acres=1200}}",
            p.flutterCalls.last())
        assertEquals(LatLng(38.52, -122.48), map.mapboxMap.cameraPosition.target)
        assertEquals(LatLng(38.5, -122.5), map.marker())
    }

    @Test
    fun goingIdleTellsFlutterWhetherAnyFireIsInView() = Player().use { p ->
        p.map()
        val visibility = "@$channel fire#isAnyFirePolygonsVisibleOnMapNotifier"
        // Going idle after load reports a visible fire, and moving away reports that none is
        // visible.
        assertEquals("$visibility {isVisible=true}", p.flutterCalls.last())
        p.camera(arrayListOf("newLatLng", at(40.0, -120.0)))
        assertEquals("$visibility {isVisible=false}", p.flutterCalls.last())
        p.camera(arrayListOf("newLatLng", at(40.1, -120.0)))
        // A second move that still shows no fire sends nothing new, because the notice only goes
        // out when visibility changes.
        assertEquals(1, p.flutterCalls.count { it == "$visibility {isVisible=false}" })
    }
}
