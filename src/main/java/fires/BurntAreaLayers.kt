/*
 * Adds three Mapbox style layers that draw the polygons of the FirePolygons source layer from the
 * BurntAreas source: a dark fill, a solid outline and a wide blurred decoration line. Every layer
 * takes its opacity from fadeOpacity, so all three are hidden below zoom 7 and fade in by zoom 8.
 * addLayers is the only public entry point and calls the three private builders. Each builder
 * configures its layer with apply and then hands it to style.addLayer.
 */
package fires

import android.graphics.Color
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.FillLayer
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.TransitionOptions
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.expressions.Expression
import mapids.LayerId
import mapids.SourceId

class BurntAreaLayers {

    /**
     * The same colour is used for the fill, its outline and the decoration line, so the halo
     * blends into the polygon body.
     */
    private val fillColor: Int = Color.parseColor("#111827")

    private fun addFillLayer(
        style: Style,
    ) {
        FillLayer(LayerId.BurntAreasBasic.id, SourceId.BurntAreas.id).apply {
            this.sourceLayer = SourceId.FirePolygons.id
            this.setProperties(
                PropertyFactory.fillColor(fillColor),
                PropertyFactory.fillOpacity(fadeOpacity(maxOpacity = 0.4)),
                PropertyFactory.fillOutlineColor(fillColor),
            )
            // Opacity changes animate over 300 ms with no delay.
            this.setFillOpacityTransition(TransitionOptions(300, 0))
        }.let {
            style.addLayer(it)
        }
    }

    private fun addDecorationLayer(
        style: Style,
    ) {
        LineLayer(LayerId.BurntAreasDecorations.id, SourceId.BurntAreas.id).apply {
            this.sourceLayer = SourceId.FirePolygons.id

            // The decoration peaks at 0.5, above the fill's 0.4 but below the outline's 1.0.
            val fadeOpacity = fadeOpacity(maxOpacity = 0.5)

            // The 15 px width and 15 px blur make a soft band rather than a crisp edge, and it is
            // shifted 5 px sideways from the polygon boundary.
            this.setProperties(
                PropertyFactory.lineCap("round"),
                PropertyFactory.lineJoin("round"),
                PropertyFactory.lineWidth(15f),
                PropertyFactory.lineBlur(15f),
                PropertyFactory.lineOffset(5f),
                PropertyFactory.lineOpacity(fadeOpacity),
                PropertyFactory.lineColor(fillColor),
            )
        }.let {
            style.addLayer(it)
        }
    }

    private fun addOutlineLayer(
        style: Style,
    ) {
        LineLayer(LayerId.BurntAreasOutlines.id, SourceId.BurntAreas.id).apply {
            this.sourceLayer = SourceId.FirePolygons.id
            this.setProperties(
                PropertyFactory.lineCap("round"),
                PropertyFactory.lineJoin("round"),
                PropertyFactory.lineWidth(3f),
                PropertyFactory.lineBlur(0f),
                PropertyFactory.lineColor(Color.parseColor("#374151")),
                PropertyFactory.lineOpacity(fadeOpacity(maxOpacity = 1.0)),
            )
        }.let {
            style.addLayer(it)
        }
    }

    // Interpolated opacity: 0 at stop 7, maxOpacity at stop 8.
    private fun fadeOpacity(maxOpacity: Double): Expression {
        // Worked example: with maxOpacity 0.4 at zoom 7.5 the result is 0.2, while below 7 it
        // stays 0 and above 8 it stays 0.4.
        return Expression.interpolate(
            Expression.linear(),
            Expression.zoom(),
            Expression.stop(7f, 0f),
            Expression.stop(8f, maxOpacity)
        )
    }

    /**
     * The order is fill, outline, decoration. Unlike ActiveFires there is no marker layer, so
     * no Context is needed.
     */
    fun addLayers(
        style: Style,
    ) {
        // Each addLayer places the new layer above those already added, so the outline draws over
        // the fill and the decoration over both.
        addFillLayer(style)
        addOutlineLayer(style)
        addDecorationLayer(style)
    }
}
