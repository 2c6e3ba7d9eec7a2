/*
 * Forwards fire taps and visibility changes to a FireChannelListener made on the given channel,
 * which may be null.
 */
package handlers

import fc.FireChannelListener
import io.flutter.plugin.common.MethodChannel

/** The fire panel is drawn by Flutter: details and visibility go over the map's channel. */
class FireInfoPanelImpl(channel: MethodChannel?) : FireInfoPanel {
    private val listener = FireChannelListener(channel)

    override fun show(fire: Map<String, Any?>?) {
        // A null fire sends nothing at all.
        if (fire != null) listener.onFireTap(fire)
    }

    override fun setFirePolygonsVisible(visible: Boolean) = listener.onFireVisibilityChanged(visible)
}
