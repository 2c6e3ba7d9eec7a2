/*
 * Extends the Flutter map controller with air quality, fire and burnt area map content, driven by
 * URLs and a key passed in through the AirQualityMapHandler overrides. When the map is ready, the
 * style callback resets the zoom, builds raster and vector layers from those stored URLs, and
 * creates the symbol manager that draws the selected-location marker. Clicks query rendered fire
 * features around the touch point and then zoom in, open the fire info panel or fall back to the
 * superclass. Camera method calls move the marker before being forwarded, and an idle listener
 * keeps the fire controller's URL in step with the current key.
 */
package com.mapbox.mapboxgl

import android.content.Context
import android.content.res.Resources
import android.graphics.RectF
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import annotations.SelectedSymbol
import annotations.SymbolBuilder
import annotations.SymbolManager
import com.mapbox.geojson.Feature
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.MapboxMapOptions
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.RasterLayer
import com.mapbox.mapboxsdk.style.sources.RasterSource
import com.mapbox.mapboxsdk.style.sources.TileSet
import com.mapbox.mapboxsdk.style.sources.VectorSource
import controllers.FireController
import controllers.StyleSourceCheck
import converters.JsonConverter
import com.mapbox.mapboxsdk.style.expressions.Expression
import fires.ActiveFires
import fires.BurntAreaLayers
import fires.FireCameraListener
import handlers.AirQualityMapHandler
import handlers.FireInfoPanel
import handlers.FireInfoPanelImpl
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import logging.Logger
import mapids.ImageId
import mapids.LayerId
import mapids.SourceId
import maplayers.BoundaryLayer
import telemetry.Telemetry
import kotlin.math.abs

class BrzMapController(
    id: Int,
    context: Context,
    binaryMessenger: BinaryMessenger,
    lifecycleProvider: MapboxMapsPlugin.LifecycleProvider?,
    options: MapboxMapOptions,
    accessToken: String,
    styleStringInitial: String?,
    annotationOrder: MutableList<String>
) : MapboxMapController(
    id, context, binaryMessenger, lifecycleProvider, options,
    accessToken, styleStringInitial, annotationOrder
),
    AirQualityMapHandler {
    /**
     * Appended as the key query parameter by every URL getter; it stays empty until updateApiKey
     * is called.
     */
    private var apiKey: String = ""
    /**
     * An empty value means the air quality raster is turned off; the setter adds a trailing "?"
     * when the URL has no query yet.
     */
    private var airQualityTilesUrl: String = ""
    private var airQualityRoadsUrl: String = ""
    private var firesVectorUrl: String = ""
    /**
     * Stays null until the style has loaded, so updateSelectedLocation does nothing before then.
     */
    private var symbolManager: SymbolManager? = null
    /**
     * Created once on first use and then only moved, so the map keeps a single selected-location
     * marker.
     */
    private var selectedLocationSymbol: SelectedSymbol? = null
    private var fireController: FireController? = null
    /**
     * Caches the map's original left attribution margin, so scaling it down by a quarter is never
     * applied twice.
     */
    private var unscaledMarginLeft: Int? = null
    private val fireInfoPanel: FireInfoPanel = FireInfoPanelImpl(methodChannel)

    /**
     * Add fire markers
     */
    private fun addFireMarkers(style: Style) {
        ActiveFires().addLayers(context, style)
    }

    /**
     * Add road layer for air quality
     */
    private fun addAirQualityRoadsLayer(style: Style) {
        // A blank URL means no roads source or layer is added at all.
        if (getAirQualityRoadsUrl().isBlank()) return

        val tileSet = TileSet("2.1.0", getAirQualityRoadsUrl())
        tileSet.minZoom = 1.0f
        tileSet.maxZoom = 22.0f

        // The source is added only if absent, so a second style callback does not try to register
        // the same source id twice.
        if (StyleSourceCheck.isMissing(style, SourceId.AirQualityRoads)) {
            val roadSource = VectorSource(
                SourceId.AirQualityRoads.id,
                tileSet
            )
            style.addSource(roadSource)
        }
        val roadLayer = LineLayer(LayerId.AirQualityRoads.id, SourceId.AirQualityRoads.id)
        roadLayer.sourceLayer = SourceId.AirQualityRoads.id

        // Eleven colours, ordered along the "baqi" feature property; toColorStops spaces them ten
        // units apart, from 0 to 100.
        val roadColors = arrayOf(
            Expression.rgba(82, 0, 133, 0.85),
            Expression.rgba(148, 28, 212, 0.85),
            Expression.rgba(180, 14, 30, 0.85),
            Expression.rgba(245, 0, 0, 0.85),
            Expression.rgba(245, 90, 0, 0.85),
            Expression.rgba(250, 146, 0, 0.85),
            Expression.rgba(245, 245, 13, 0.85),
            Expression.rgba(0, 145, 0, 0.85),
            Expression.rgba(0, 194, 178, 0.85),
            Expression.rgba(0, 140, 143, 0.85),
            Expression.rgba(0, 40, 92, 0.85)
        )

        // Width first interpolates by zoom, then steps by "road_width". At zoom 10 a feature with
        // road_width 2 gets 0.7, while a negative road_width falls back to the default 1. Between
        // zoom stops the chosen widths blend linearly: at zoom 9 a road_width 0 road gets 1.5,
        // halfway between 1.0 and 2.0.
        roadLayer.setProperties(
            PropertyFactory.lineJoin("round"),
            PropertyFactory.lineCap("round"),
            PropertyFactory.lineColor(
                Expression.interpolate(
                    Expression.linear(),
                    Expression.get("baqi"),
                    *toColorStops(roadColors)
                )
            ),
            PropertyFactory.lineWidth(
                Expression.interpolate(
                    Expression.linear(),
                    Expression.zoom(),
                    Expression.stop(6f, Expression.step(Expression.get("road_width"), 1, *toStops(doubleArrayOf(0.2, 0.005, 0.002, 0.002, 0.002)))),
                    Expression.stop(8f, Expression.step(Expression.get("road_width"), 1, *toStops(doubleArrayOf(1.0, 0.6, 0.2, 0.1, 0.02)))),
                    Expression.stop(10f, Expression.step(Expression.get("road_width"), 1, *toStops(doubleArrayOf(2.0, 1.0, 0.7, 0.5, 0.2)))),
                    Expression.stop(11f, Expression.step(Expression.get("road_width"), 1, *toStops(doubleArrayOf(3.0, 2.0, 1.5, 1.0, 0.5)))),
                    Expression.stop(12f, Expression.step(Expression.get("road_width"), 1, *toStops(doubleArrayOf(4.0, 3.0, 2.0, 1.0, 0.6)))),
                    Expression.stop(13f, Expression.step(Expression.get("road_width"), 1, *toStops(doubleArrayOf(5.0, 4.0, 3.0, 2.0, 1.0)))),
                    Expression.stop(15f, Expression.step(Expression.get("road_width"), 1, *toStops(doubleArrayOf(8.0, 5.0, 4.0, 3.0, 2.0)))),
                    Expression.stop(16f, Expression.step(Expression.get("road_width"), 1, *toStops(doubleArrayOf(21.0, 14.0, 10.0, 7.0, 3.0)))),
                    Expression.stop(22f, Expression.step(Expression.get("road_width"), 1, *toStops(doubleArrayOf(30.0, 28.0, 14.0, 10.0, 10.0))))
                )
            ))

        // The roads layer is placed only above the tiles layer. If the tiles layer is missing, for
        // example because its URL is blank, the roads layer is never added even when the source
        // was.
        if (style.getLayer(LayerId.AirQualityTiles.id) != null)
            style.addLayerAbove(roadLayer, LayerId.AirQualityTiles.id)
    }

    /**
     * The tiles layer comes first because the roads layer anchors itself above it. The vector
     * sources come last, after the boundary layer.
     */
    private fun addLayers(style: Style) {
        addAirQualityTilesLayer(style)
        addAirQualityRoadsLayer(style)
        addBoundaryLayer(style)
        addVectorSources(style)
    }

    /**
     * Adds the 3D buildings layer if it is not already present
     */
    private fun addBoundaryLayer(style: Style) {
        // Acts only when the style has no layer with this id. It anchors to "admin-1-boundary-bg"
        // when that layer exists and passes null otherwise, then shows from zoom 15.
        if (style.getLayer("mapbox-android-plugin-3d-buildings") == null) {
            val boundary = BoundaryLayer(mapView, mapboxMap, style,
                if (style.getLayer("admin-1-boundary-bg") != null) "admin-1-boundary-bg"
                else null
            )
            boundary.setMinZoom(15f)
            boundary.setVisible(true)
        }
    }

    /**
     * Add burnt area layers
     */
    private fun addBurntAreas(style: Style) {
        BurntAreaLayers().addLayers(style)
    }

    /**
     * The tile set is built on every call, but the source is added only when the id is not yet in
     * the style.
     */
    private fun addVectorSourceIfMissing(style: Style, sourceId: String, url: String) {
        val tileSet = TileSet("2.1.0", url)
        tileSet.minZoom = 1f
        tileSet.maxZoom = 22f
        if (style.getSource(sourceId) == null) {
            style.addSource(VectorSource(sourceId, tileSet))
        }
    }

    private fun addVectorSources(style: Style) {
        // getBurntAreaUrl is non-empty only when a fires URL is set, so burnt areas never appear
        // without fires.
        if (getBurntAreaUrl().isNotBlank()) {
            addVectorSourceIfMissing(style, SourceId.BurntAreas.id, getBurntAreaUrl())
            addBurntAreas(style)
        }
        if (getFiresUrl().isNotBlank()) {
            addVectorSourceIfMissing(style, SourceId.FirePolygons.id, getFiresUrl())
            addFireMarkers(style)
        }
    }

    /**
     * Resets the camera to the default zoom
     */
    private fun resetZoom() {
        // Only the zoom is set, so the current target and bearing are kept.
        val position = CameraPosition.Builder().zoom(10.0).build()
        mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(position))
    }

    private fun getAdjustedZoom(): Double {
        val origZoom = mapboxMap.cameraPosition.zoom
        // Low zooms get one extra level. Zoom 3 becomes 8, zoom 5 becomes 9 and zoom 18.5 becomes
        // 22.5.
        val zoomDelta = if (origZoom <= 3.5) 5 else 4
        return origZoom + zoomDelta
    }

    private fun initFireController(mapboxMap: MapboxMap) {
        // Guarded so a repeated onMapReady keeps the first controller instead of building a second
        // one.
        if (fireController == null) {
            fireController = FireController(mapboxMap, mapView, fireInfoPanel)
        }
    }

    private fun getFireLocation(fireFeature: Feature?): LatLng? {
        // A missing latitude defaults to -91, which fails the range check below, so the result is
        // null. A latitude of exactly ±90 is also rejected.
        val fireLat = fireFeature?.getProperty("CurrentLat")?.asDouble ?: -91.0
        val fireLng = fireFeature?.getProperty("CurrentLon")?.asDouble ?: 0.0
        return if (abs(fireLat) < 90) {
            LatLng(fireLat, fireLng)
        } else {
            null
        }
    }

    /**
     * A null feature does nothing here, so the panel is not updated. With a feature, its
     * properties are turned into a map for the panel, and the camera pans to the fire only when a
     * location is known.
     */
    private fun showFireInfo(feature: Feature?, location: LatLng?) {
        if (feature != null) {
            fireInfoPanel.show(feature.properties()?.let { JsonConverter.toJSONObject(it) }?.let { JsonConverter.toMap(it) })
            //update camera with custom 1 second duration
            if (location != null) {
                val position = CameraPosition.Builder()
                    .target(location) // Sets the new camera position
                    .build() // Creates a CameraPosition from the builder
                mapboxMap.animateCamera(
                    CameraUpdateFactory.newCameraPosition(position), 1000
                )
            }
        }
    }

    /**
     * The setter makes sure the stored URL ends in a query, so "a/{z}/{x}/{y}.pbf" becomes
     * "a/{z}/{x}/{y}.pbf?key=K". An empty stored URL yields "", which callers treat as fires
     * turned off.
     */
    private fun getFiresUrl(): String {
        if (firesVectorUrl.isNotEmpty())
            return firesVectorUrl + "key=$apiKey"
        return ""
    }

    private fun getAirQualityRoadsUrl(): String {
        if (airQualityRoadsUrl.isNotEmpty())
            return airQualityRoadsUrl + "key=$apiKey"
        return ""
    }

    /**
     * Unlike the other getters, this one adds "&" before the key, so a base URL of "t" becomes
     * "t?&key=K".
     */
    private fun getAirQualityTilesUrl(): String {
        if (airQualityTilesUrl.isNotEmpty())
            return airQualityTilesUrl + "&key=$apiKey"
        return ""
    }

    /**
     * This URL depends only on whether the fires URL is set, and it carries the same key.
     */
    private fun getBurntAreaUrl(): String {
        return if (getFiresUrl().isNotEmpty()) {
            "https://tiles.example/v1/fire/burnt-area/current-conditions/{z}/{x}/{y}.pbf?key=$apiKey"
        } else {
            ""
        }
    }

    /**
     * Precondition: the list is not empty, because first() throws otherwise, and onMapClick checks
     * this before calling. When the top hit's id matches the marker layer id, the basic fire layer
     * is queried at the exact point. A match is returned if the query finds anything, and null if
     * nothing there has that id.
     */
    private fun pickFeature(coords: LatLng, firesFeatureList: MutableList<Feature>): Feature? {
        val feature: Feature = firesFeatureList.first()
        if (feature.id() == LayerId.ActiveFiresMarkers.id) { // Use underlying fire polygon if marker has been clicked
            val screenLocation = mapboxMap.projection.toScreenLocation(coords)
            val underlyingFire = mapboxMap.queryRenderedFeatures(screenLocation, LayerId.ActiveFiresBasic.id)
            if (underlyingFire.isNotEmpty()) {
                return underlyingFire.firstOrNull { it.id() == feature.id() }
            }
        }
        return feature
    }

    /**
     * Runs on map ready and again on each "camera#animate" call. Each run sets the attribution
     * dialog manager and sets the left margin back to a quarter of the cached original. For
     * example, 80 becomes 20, which replaces any value set by updateUiMargins.
     */
    private fun configureUiSettings() {
        val uiSettings = mapboxMap.uiSettings
        uiSettings.setAttributionDialogManager(FireCameraListener(context, mapboxMap))

        // The map's own left margin is read once, so repeated calls keep the same scaled value.
        val margin = unscaledMarginLeft ?: uiSettings.attributionMarginLeft.also { unscaledMarginLeft = it }
        uiSettings.setAttributionMargins(
            (0.25 * margin).toInt(),
            uiSettings.attributionMarginTop,
            uiSettings.attributionMarginRight,
            uiSettings.attributionMarginBottom
        )
    }

    /**
     * Checks if the current map zoom level is too far out to show fire details
     * @return `true` if the current zoom level is below 6
     */
    private fun isZoomedOut(): Boolean {
        // Below this level onMapClick zooms toward a clicked fire instead of showing its details.
        return mapboxMap.cameraPosition.zoom < 6
    }

    private fun updateSelectedLocation(coords: LatLng) {
        val manager = symbolManager
        // Does nothing until onMapStyleLoaded has created the symbol manager.
        if (manager != null) {
            var symbol = selectedLocationSymbol
            if (symbol == null) {
                symbol = manager.create(
                    SymbolBuilder()
                        .withIconImage(ImageId.SELECTED_LOCATION_MARKER.name)
                        .withLatLng(coords)
                        .withDraggable(false)
                        .withIconAnchor("bottom")
                        .withIconOffset(arrayOf(0.0f, 10.0f))
                ) as SelectedSymbol
                selectedLocationSymbol = symbol
            }
            // The symbol is reset before moving, so each call reuses the same marker. The change
            // is sent to the manager with update().
            symbol.reset()
            symbol.setLatLng(coords)
            manager.update(symbol)
        }
    }

    /**
     * Removes the air quality tiles layer and its source
     */
    private fun clearAirQualityTiles(style: Style) {
        // Removing the layer before its source matters, because a source that is still used by a
        // layer cannot be removed.
        style.removeLayer(LayerId.AirQualityTiles.id)
        style.removeSource(SourceId.AirQualityTiles.id)
    }

    /**
     * Stores the new URL first so that addAirQualityTilesLayer, run when the style is ready, reads
     * it. That call also removes the old layer.
     */
    private fun replaceAirQualityTilesLayer(layerUrl: String) {
        updateAirQualityTilesUrl(layerUrl)
        mapboxMap.getStyle { onAirQualityStyleLoaded(this, it) }
    }

    private fun setFiresVectorUrl(layerUrl: String) {
        firesVectorUrl = layerUrl
        // Adds a "?" only when the URL has no query yet, so the getter can append the key
        // directly.
        if (firesVectorUrl.isNotEmpty() && !firesVectorUrl.contains("?")) {
            // In case url does not already contain query params
            firesVectorUrl = "$firesVectorUrl?"
        }
    }

    /**
     * Only stores the URL. The layers are built from it at the next style load, and the fire
     * controller receives it at the next idle callback.
     */
    override fun updateFiresVectorUrl(firesVectorUrl: String) {
        setFiresVectorUrl(firesVectorUrl)
    }

    private fun setAirQualityRoadsUrl(url: String) {
        airQualityRoadsUrl = url
        if (airQualityRoadsUrl.isNotEmpty() && !airQualityRoadsUrl.contains("?")) {
            // In case url does not already contain query params
            airQualityRoadsUrl = "$airQualityRoadsUrl?"
        }
    }

    override fun updateAirQualityRoadsVectorUrl(airQualityRoadsVectorUrl: String) {
        setAirQualityRoadsUrl(airQualityRoadsVectorUrl)
    }

    private fun addAirQualityTilesLayer(style: Style) {
        // Clearing first makes the function safe to call again on replace. With a blank URL the
        // call just removes the raster, which turns it off.
        clearAirQualityTiles(style)

        if (getAirQualityTilesUrl().isBlank()) return

        val tilesSource = RasterSource(
            SourceId.AirQualityTiles.id,
            TileSet("2.1.0", getAirQualityTilesUrl()),
            256)
        style.addSource(tilesSource)

        val tilesLayer =
            RasterLayer(LayerId.AirQualityTiles.id, SourceId.AirQualityTiles.id)
                .withProperties(
                    PropertyFactory.rasterOpacity(
                        .45f
                    )
                )
        // Placement order: below the admin boundary background if the style has one, otherwise
        // below the roads layer, otherwise on top.
        when {
            style.getLayer("admin-1-boundary-bg") != null -> style.addLayerBelow(
                tilesLayer,
                "admin-1-boundary-bg"
            )
            style.getLayer(LayerId.AirQualityRoads.id) != null -> style.addLayerBelow(
                tilesLayer,
                LayerId.AirQualityRoads.id
            )
            else -> style.addLayer(tilesLayer)
        }
    }

    override fun updateAirQualityTilesUrl(airQualityTilesUrl: String) {
        setAirQualityTilesUrl(airQualityTilesUrl)
    }

    private fun setAirQualityTilesUrl(layerUrl: String) {
        airQualityTilesUrl = layerUrl
        if (airQualityTilesUrl.isNotEmpty() && !airQualityTilesUrl.contains("?")) {
            // In case url does not already contain query params
            airQualityTilesUrl = "$airQualityTilesUrl?"
        }
    }

    /**
     * Later getter calls pick up the new key, but layers that are already built keep the URLs they
     * were created with.
     */
    override fun updateApiKey(sytelioKey: String) {
        this.apiKey = sytelioKey
    }

    override fun onMapReady(mapboxMap: MapboxMap) {
        // The idle listener is registered before the superclass runs. Telemetry is turned off
        // after it.
        registerListeners()
        super.onMapReady(mapboxMap)
        Telemetry.setTelemetryEnabled(false)
        mapboxMap.getStyle {
            onMapStyleLoaded(this, mapboxMap, it)
        }
        // Runs straight away, before the style callback has added layers. The fires URL reaches
        // the controller later, through onMapIdle.
        initFireController(mapboxMap)
        configureUiSettings()
    }

    /**
     * Sets the top and right attribution margins to zero. The next configureUiSettings run resets
     * the left margin again.
     */
    override fun updateUiMargins(left: Int, bottom: Int) {
        val uiSettings = mapboxMap.uiSettings
        uiSettings.setAttributionMargins(
            left,
            0,
            0,
            bottom
        )
    }

    private fun registerIdleListener() {
        mapView.addOnDidBecomeIdleListener { onMapIdle(this, it) }
    }

    private fun registerListeners() {
        registerIdleListener()
    }

    /**
     * Zooms into a location, a few levels closer than the current zoom and at most to zoom 22.
     */
    private fun zoomToLocation(location: LatLng) {
        // Zoom in to fire
        var origZoom = getAdjustedZoom()
        // Steps down one level at a time, so 24 becomes 22 but 22.5 becomes 21.5.
        while (origZoom > 22) {
            origZoom--
        }
        val position = CameraPosition.Builder()
            .target(location) // Sets the new camera position
            .zoom(origZoom) // Sets the zoom
            .build() // Creates a CameraPosition from the builder

        mapboxMap.animateCamera(
            CameraUpdateFactory.newCameraPosition(position), 1000
        )
    }

    /**
     * Returns true when the click is handled here, and false when a fire was hit but no feature
     * could be chosen.
     */
    override fun onMapClick(coordinates: LatLng): Boolean {
        // While fires are enabled but their layer has not been added yet, the click is consumed
        // and logged rather than passed on.
        if (getFiresUrl().isNotBlank() && mapboxMap.style?.getLayer(LayerId.ActiveFiresBasic.id) == null) {
            Logger.warn(TAG, "Tried to click a map that wasn't ready")
            return true
        }
        val clickableFires = arrayOf(LayerId.ActiveFiresBasic.id, LayerId.ActiveFiresMarkers.id)
        // Get fire feature under click location if available
        val markerPos = mapboxMap.projection.toScreenLocation(coordinates)
        // The box reaches 15 dp out from the touch point. At density 2.0 that is 30 px on each
        // side, a 60 by 60 px square.
        val buffer = (Resources.getSystem().displayMetrics.density * 15.0f).toInt()
        val rect = RectF(
            markerPos.x - buffer,
            markerPos.y - buffer,
            markerPos.x + buffer,
            markerPos.y + buffer
        )
        val firesFeatureList: MutableList<Feature> =
            mapboxMap.queryRenderedFeatures(rect, *clickableFires)

        // A click that misses every fire moves the selected-location marker and is then passed to
        // the superclass.
        if (firesFeatureList.isEmpty()) {
            updateSelectedLocation(coordinates)
            showFireInfo(null, null)
            return super.onMapClick(coordinates)
        }
        val feature: Feature? = pickFeature(coordinates, firesFeatureList)
        val fireLocation = getFireLocation(feature)
        // When zoomed out, a fire click only zooms in, toward the fire's own coordinates or, if
        // those are invalid, toward the click point. No details are shown.
        if (isZoomedOut()) {
            Logger.debug(
                TAG,
                "Fire clicked but zoom is required. Not showing any further data on it. zoom level: ${mapboxMap.cameraPosition.zoom}",
            )
            var didZoom = false
            if (fireLocation != null) {
                zoomToLocation(fireLocation)
                didZoom = true
            }
            if (!didZoom) {
                zoomToLocation(coordinates)
            }
            return true
        }
        Logger.debug(TAG, "Map clicked. Features list: $firesFeatureList")
        if (feature == null) {
            return false
        }
        showFireInfo(feature, fireLocation)
        return true
    }

    /**
     * The two camera methods move the selected-location marker to the update's target, when the
     * update yields one, and then fall through to the superclass call. Only
     * "map#replaceAirQualityTilesLayer" returns early.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "camera#animate" -> {
                configureUiSettings()
                val cameraUpdate = Convert.toCameraUpdate(call.argument("cameraUpdate"), mapboxMap, density);
                cameraUpdate?.getCameraPosition(mapboxMap)?.target?.let { target ->  updateSelectedLocation(target) }
            }
            "camera#move" -> {
                val cameraUpdate = Convert.toCameraUpdate(call.argument("cameraUpdate"), mapboxMap, density);
                cameraUpdate?.getCameraPosition(mapboxMap)?.target?.let { target ->  updateSelectedLocation(target) }
            }
            "map#replaceAirQualityTilesLayer" -> {
                // A missing "url" is answered with an error, and this method is never forwarded to
                // the superclass.
                val layerUrl = call.argument<String>("url") ?: return result.error("missing_url", "No url given", null)
                // Answers success once the style request has been made, not when the new layer has
                // been drawn.
                replaceAirQualityTilesLayer(layerUrl)
                result.success(null)
                return
            }
        }
        super.onMethodCall(call, result)
    }

    companion object {
        private val TAG = BrzMapController::class.java.name

        /**
         * The selected-location marker is placed at the camera target after the symbol manager
         * exists. Each ImageId whose drawable resolves is registered under its enum name, which
         * the marker's icon refers to.
         */
        private fun onMapStyleLoaded(controller: BrzMapController, mapboxMap: MapboxMap, style: Style) {
            controller.resetZoom()
            controller.addLayers(style)
            // Overlapping icons and text are allowed, so the marker is not hidden by collisions
            // with other symbols.
            controller.symbolManager = SymbolManager(controller.mapView, mapboxMap, style)
            controller.symbolManager?.setIconAllowOverlap(true)
            controller.symbolManager?.setTextAllowOverlap(true)

            val selectedLocation = mapboxMap.cameraPosition.target
            controller.updateSelectedLocation(selectedLocation)

            ImageId.values().iterator().forEach {
                val drawable: Drawable? =
                    ContextCompat.getDrawable(controller.context, it.id)
                if (drawable != null) {
                    style.addImage(it.name, drawable)
                }
            }
        }

        private fun onAirQualityStyleLoaded(controller: BrzMapController, style: Style) {
            controller.addAirQualityTilesLayer(style)
            // Asks for a repaint so the replaced raster is drawn without waiting for the next
            // camera change.
            controller.mapboxMap.triggerRepaint()
        }

        /**
         * Gives stop i the value at index i, for use inside step expressions. Five widths become
         * stops at 0, 1, 2, 3 and 4, so a road_width of 4 or more uses the last width.
         */
        private fun toStops(status: DoubleArray): Array<Expression.Stop> {
            val stops: MutableList<Expression.Stop> = mutableListOf()
            var i = 0
            while (i < status.size) {
                val stop: Expression.Stop = Expression.stop(i, status[i])
                stops.add(stop)
                i++
            }
            return Array<Expression.Stop>(stops.size) { stops[it] }
        }

        // Color stops are placed at 0, 10, 20, ... along the index value
        private fun toColorStops(styles: Array<Expression>): Array<Expression.Stop> {
            // Starting at -10 and adding 10 before each stop puts the first colour at 0. Eleven
            // colours reach 100, and a baqi of 15 blends the second and third colours equally.
            val stops: MutableList<Expression.Stop> = mutableListOf()
            var i = -10
            for (s in styles) {
                i += 10
                val stop: Expression.Stop = Expression.stop(i, s)
                stops.add(stop)
            }
            return Array<Expression.Stop>(stops.size) { stops[it] }
        }

        /**
         * Runs whenever the map becomes idle. It passes the current fires URL, with the key
         * appended or as "" when turned off, so URL and key changes reach the fire controller.
         */
        private fun onMapIdle(controller: BrzMapController, idle: Boolean) {
            controller.fireController?.setFiresUrl(controller.getFiresUrl())
        }
    }
}
