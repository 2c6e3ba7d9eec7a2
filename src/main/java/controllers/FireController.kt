/*
 * Decides whether any active fire is drawn within the map view's full rectangle, and reports only
 * changes in that answer to the fire panel.
 */
package controllers

import android.graphics.RectF
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import handlers.FireInfoPanel
import mapids.LayerId

/**
 * Follows the fires on the map: each time it is handed the fires URL (the map went idle), it tells
 * the panel when fire polygons came into view or all left it. With a blank URL no fire is shown.
 */
class FireController(
    private val mapboxMap: MapboxMap,
    private val mapView: MapView,
    private val fireInfoPanel: FireInfoPanel,
) {
    private var firesUrl = ""
    /**
     * Null until the first call, so the first result is always reported, even when it is false.
     */
    private var anyFireVisible: Boolean? = null

    fun setFiresUrl(url: String) {
        firesUrl = url
        val view = RectF(0f, 0f, mapView.width.toFloat(), mapView.height.toFloat())
        // A blank URL gives false without querying the map.
        val visible = firesUrl.isNotBlank() && mapboxMap.queryRenderedFeatures(view, LayerId.ActiveFiresBasic.id).isNotEmpty()
        if (visible != anyFireVisible) {
            anyFireVisible = visible
            fireInfoPanel.setFirePolygonsVisible(visible)
        }
    }
}
