/*
 * Declares what the map tells a fire panel.
 */
package handlers

/** Where the map's fire details and fire visibility go. */
interface FireInfoPanel {
    /** A tapped fire's properties; null shows nothing. */
    fun show(fire: Map<String, Any?>?)

    fun setFirePolygonsVisible(visible: Boolean)
}
