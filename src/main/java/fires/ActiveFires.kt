/*
 * Adds the active-fire layers to a map style: an orange fill, a dark outline, a wide blurred red
 * edge line and a marker icon for each fire. The three polygon layers read the fire-polygons
 * source layer, and their opacity follows zoom, so fires fade in between zoom 5 and 8. addLayers
 * is the only entry point. It calls the private builders in a fixed order, and that order sets
 * their stacking, since each added layer draws above the earlier ones.
 */
package fires

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.FillLayer
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.layers.TransitionOptions
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.expressions.Expression
import mapids.ImageId
import mapids.LayerId
import mapids.SourceId

class ActiveFires {

    private fun addFillLayer(
        style: Style,
    ) {
        val sourceId = SourceId.FirePolygons

        val fillLayerId = LayerId.ActiveFiresBasic.id

        val fillLayer = FillLayer(fillLayerId, sourceId.id).apply {
            // The source id is also used as the name of the source layer inside the vector tiles.
            this.sourceLayer = sourceId.id
            // The fill opacity ramp reaches 0.7 at zoom 6, so zoom 5.5 gives 0.35.
            this.setProperties(
                PropertyFactory.fillColor(Color.parseColor("#ff9800")),
                PropertyFactory.fillOpacity(fillOpacity(maxOpacity = 0.7)),
                PropertyFactory.fillOutlineColor("#333333"),
            )
            // Mapbox TransitionOptions takes duration then delay, so this is a 300 ms duration
            // with no delay. Only the fill layer in this class sets one.
            setFillOpacityTransition(TransitionOptions(300, 0))
        }

        // Added first, so it sits below the other layers added here.
        style.addLayer(fillLayer)
    }

    private fun addDecorationLayer(
        style: Style,
    ) {
        val sourceId = SourceId.FirePolygons

        val decorationLayerId = LayerId.ActiveFiresDecorations.id

        val decorationLayer = LineLayer(decorationLayerId, sourceId.id).apply {
            this.sourceLayer = sourceId.id
            // A width and blur of 15 give a soft, wide edge, and lineOffset moves it 5 off the
            // polygon border. Its opacity uses the fill's ramp with a maximum of 1, so this edge
            // fades in together with the fill.
            this.setProperties(
                PropertyFactory.lineCap("round"),
                PropertyFactory.lineJoin("round"),
                PropertyFactory.lineWidth(15f),
                PropertyFactory.lineColor(Color.parseColor("#d32f2f")),
                PropertyFactory.lineBlur(15f),
                PropertyFactory.lineOffset(5f),
                PropertyFactory.lineOpacity(fillOpacity(maxOpacity = 1.0)),
            )
        }

        style.addLayer(decorationLayer)
    }


    private fun addMarkerLayer(
        context: Context?,
        style: Style,
    ) {
        val markerLayerId = LayerId.ActiveFiresMarkers

        // The same string is used as the layer id and as the image name, both for the
        // style.addImage call and for PropertyFactory.iconImage.
        val mapMarker = markerLayerId.id

        val mapMarkerSource = SourceId.FirePolygonsCenterOfMass.id

        // The context may be null, and in that case it is passed on as null resources.
        val markerImg = BitmapFactory.decodeResource(context?.resources, ImageId.ACTIVE_FIRE_MARKER.id)
        // The image is registered before the layer that names it in iconImage.
        style.addImage(mapMarker, markerImg)

        // The layer reads from the fire-polygons source, using the center-of-mass source layer set
        // just below.
        val markerLayer = SymbolLayer(markerLayerId.id, SourceId.FirePolygons.id).apply {
            this.sourceLayer = mapMarkerSource
            // The icon's bottom edge sits on the feature's point. Its size grows linearly between
            // the zoom stops and holds at the end values beyond them: zoom 7 gives 0.7 and zoom 12
            // gives 1.
            setProperties(
                PropertyFactory.iconImage(mapMarker),
                PropertyFactory.iconAnchor("bottom"),
                PropertyFactory.iconSize(
                    Expression.interpolate(
                        Expression.linear(),
                        Expression.zoom(),
                        Expression.stop(1, 0.3),
                        Expression.stop(6, 0.6),
                        Expression.stop(8, 0.8),
                        Expression.stop(10, 1),
                    )
                ),
            )
        }

        style.addLayer(markerLayer)
    }

    private fun addOutlineLayer(
        style: Style,
    ) {
        val sourceId = SourceId.FirePolygons

        val outlineLayerId = LayerId.ActiveFiresOutlines.id

        val outlineLayer = LineLayer(outlineLayerId, sourceId.id).apply {
            this.sourceLayer = sourceId.id
            // outlineOpacity stays 0 up to zoom 5.8, after the fill has started fading in. With
            // the 1.0 passed here, zoom 7.25 gives 0.85.
            this.setProperties(
                PropertyFactory.lineCap("round"),
                PropertyFactory.lineJoin("round"),
                PropertyFactory.lineWidth(5f),
                PropertyFactory.lineColor(Color.parseColor("#333333")),
                PropertyFactory.lineOpacity(outlineOpacity(maxOpacity = 1.0)),
                PropertyFactory.lineBlur(3f)
            )
        }

        style.addLayer(outlineLayer)
    }

    // Interpolated opacity: 0 at stop 5, maxOpacity at stop 6.
    private fun fillOpacity(maxOpacity: Double): Expression {
        // Active fill and decoration opacity is 0 at 5 and maxOpacity at 6. Outlines begin later,
        // at 5.8.
        return Expression.interpolate(
            Expression.linear(),
            Expression.zoom(),
            Expression.stop(5f, 0f),
            Expression.stop(6f, maxOpacity),
        )
    }

    // Interpolated opacity: 0 at stop 5.8, 0.7 at stop 6.5, maxOpacity at stop 8.
    private fun outlineOpacity(maxOpacity: Double): Expression {
        // This stop gives 0.7 at 6.5 whatever maxOpacity is, so a maxOpacity below 0.7 would make
        // the value fall again between 6.5 and 8. The caller passes 1.0.
        return Expression.interpolate(
            Expression.linear(),
            Expression.zoom(),
            Expression.stop(5.8f, 0f),
            Expression.stop(6.5f, 0.7f),
            Expression.stop(8f, maxOpacity),
        )
    }

    /**
     * Layers are registered as fill, outline, decoration, then marker. Only the marker step uses
     * context, to decode its image resource.
     */
    fun addLayers(
        context: Context?,
        style: Style,
    ) {
        // The fill goes first and the marker last, so markers draw over all three polygon layers.
        addFillLayer(style)
        addOutlineLayer(style)
        addDecorationLayer(style)
        addMarkerLayer(context, style)
    }
}
