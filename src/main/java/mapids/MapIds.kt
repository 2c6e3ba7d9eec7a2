/*
 * Gathers the map's fixed identifiers as enums whose values are the strings or drawable resources
 * the style uses. Code passes the id property, not the enum name, to the map. Renaming a constant
 * therefore leaves the map unchanged, while changing its string changes which style item is
 * matched.
 */
package mapids

import androidx.annotation.DrawableRes
import app.sytelio.R

/** The map's style sources; an id is also the source layer of that name in the vector tiles. */
enum class SourceId(val id: String) {
    AirQualityTiles("air-quality-tiles"),
    AirQualityRoads("air-quality-roads"),
    FirePolygons("fire-polygons"),
    FirePolygonsCenterOfMass("fire-polygons-center-of-mass"),
    BurntAreas("burnt-areas"),
}

/** The map's style layers. */
enum class LayerId(val id: String) {
    AirQualityTiles("air-quality-tiles"),
    AirQualityRoads("air-quality-roads"),
    ActiveFiresBasic("active-fires-basic"),
    ActiveFiresOutlines("active-fires-outlines"),
    ActiveFiresDecorations("active-fires-decorations"),
    ActiveFiresMarkers("active-fires-markers"),
    BurntAreasBasic("burnt-areas-basic"),
    BurntAreasOutlines("burnt-areas-outlines"),
    BurntAreasDecorations("burnt-areas-decorations"),
}

/** The map's marker images, registered in the style under their names. */
enum class ImageId(@DrawableRes val id: Int) {
    /**
     * An ImageId's id is a drawable resource, which is decoded into a bitmap before being
     * registered.
     */
    SELECTED_LOCATION_MARKER(R.drawable.map_selected_location_marker),
    ACTIVE_FIRE_MARKER(R.drawable.map_active_fire_marker),
}
