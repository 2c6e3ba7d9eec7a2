/*
 * Tells whether a style still lacks a given source, before one is added.
 */
package controllers

import com.mapbox.mapboxsdk.maps.Style
import mapids.SourceId

object StyleSourceCheck {
    /** True when the style has no source with this id yet. */
    fun isMissing(style: Style, sourceId: SourceId): Boolean = style.getSource(sourceId.id) == null
}
