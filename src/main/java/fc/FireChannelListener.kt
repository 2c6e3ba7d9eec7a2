/*
 * Forwards fire map events to Dart as method-channel calls, with each argument wrapped in a
 * one-key map.
 */
package fc

import io.flutter.plugin.common.MethodChannel

/**
 * A null channel turns both callbacks into no-ops.
 */
class FireChannelListener(private val channel: MethodChannel?) : FireListener {
    override fun onFireTap(map: Map<String, Any?>) {
        channel?.invokeMethod("fire#onTap", mapOf("fireFeatureMap" to map))
    }

    override fun onFireVisibilityChanged(visible: Boolean) {
        channel?.invokeMethod("fire#isAnyFirePolygonsVisibleOnMapNotifier", mapOf("isVisible" to visible))
    }
}
