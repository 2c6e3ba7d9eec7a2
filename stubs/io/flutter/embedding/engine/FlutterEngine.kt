// Stand-in for Flutter's FlutterEngine: holds the in-memory DartExecutor, the platform views and
// the plugins; nothing is rendered.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.PluginRegistry
import io.flutter.plugin.platform.PlatformViewsController

class FlutterEngine(val context: Context) {
    val dartExecutor = DartExecutor()
    val platformViewsController = PlatformViewsController(context, dartExecutor)
    val plugins = PluginRegistry(FlutterPlugin.FlutterPluginBinding(context.applicationContext, dartExecutor, platformViewsController))

    /**
     * Plugins are never detached here, unlike Flutter, whose destroy calls each plugin's
     * onDetachedFromEngine.
     */
    fun destroy() {
        platformViewsController.views.values.forEach { it.dispose() }
        dartExecutor.detach()
    }
}
