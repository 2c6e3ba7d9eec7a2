// Stand-in for the GeneratedPluginRegistrant that Flutter's tool writes: it registers the app's
// plugins with the engine.
package io.flutter.plugins

import io.flutter.embedding.engine.FlutterEngine

object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
    }
}
