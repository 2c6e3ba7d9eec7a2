// Stand-in for the GeneratedPluginRegistrant that Flutter's tool writes: it registers the app's
// plugins with the engine.
package io.flutter.plugins

import com.mapbox.mapboxgl.MapboxMapsPlugin
import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        // Flutter's generated code wraps each add in a try-catch.
        flutterEngine.plugins.add(MapboxMapsPlugin())
    }
}
