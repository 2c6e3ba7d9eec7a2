// Stand-in for the mapbox_gl plugin's MapboxMapsPlugin and its platform-view factory, as the app
// carries the plugin: a map view of type "plugins.flutter.io/mapbox_gl" is a BrzMapController.
// Creation params: {"initialCameraPosition": {"target": [lat, lng], "zoom": z},
// "options": {"styleString": uri}, "accessToken": token, "mapConfig": {...}}, the map config
// being applied by MapConfigParser.
package com.mapbox.mapboxgl

import android.content.Context
import com.mapbox.mapboxsdk.maps.MapboxMapOptions
import fc.MapConfigParser
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class MapboxMapsPlugin : FlutterPlugin {
    interface LifecycleProvider

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        binding.platformViewRegistry.registerViewFactory(VIEW_TYPE, MapboxMapFactory(binding.binaryMessenger))
    }

    companion object {
        const val VIEW_TYPE = "plugins.flutter.io/mapbox_gl"
    }
}

class MapboxMapFactory(private val messenger: BinaryMessenger) : PlatformViewFactory() {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        val params = args as? Map<*, *> ?: emptyMap<Any, Any>()
        // Only styleString is read from the options here, while the plugin applies the whole
        // options map to the map.
        val options = MapboxMapOptions().camera(Convert.toCameraPosition(params["initialCameraPosition"]))
        val controller = BrzMapController(viewId, context, messenger, null, options, params["accessToken"] as String? ?: "",
            (params["options"] as? Map<*, *>)?.get("styleString") as String?, mutableListOf())
        params["mapConfig"]?.let { MapConfigParser.parseInto(it, controller) }
        controller.init()
        return controller
    }
}
