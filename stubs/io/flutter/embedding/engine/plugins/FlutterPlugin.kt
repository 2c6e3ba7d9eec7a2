// Stand-in for Flutter's FlutterPlugin and the engine's PluginRegistry: a plugin added to the
// engine is attached at once with the engine's messenger and platform-view registry.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformViewRegistry

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)

    class FlutterPluginBinding(
        val applicationContext: Context,
        val binaryMessenger: BinaryMessenger,
        val platformViewRegistry: PlatformViewRegistry,
    )
}

class PluginRegistry(private val binding: FlutterPlugin.FlutterPluginBinding) {
    /**
     * Attaches duplicates again, while Flutter ignores an already added plugin class.
     */
    fun add(plugin: FlutterPlugin) = plugin.onAttachedToEngine(binding)
}
