// Stand-in for Flutter's platform views: PlatformView, PlatformViewFactory, PlatformViewRegistry
// and the engine's PlatformViewsController, which answers Dart's "create" on the channel
// "flutter/platform_views" by building the view with its type's factory. Nothing is composited:
// the view is laid out at the screen's size.
package io.flutter.plugin.platform

import android.content.Context
import android.view.View
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

interface PlatformView {
    fun getView(): View?
    fun dispose()
}

/**
 * No args codec is taken, unlike Flutter's PlatformViewFactory constructor.
 */
abstract class PlatformViewFactory {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}

interface PlatformViewRegistry {
    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean
}

class PlatformViewsController(private val context: Context, messenger: BinaryMessenger) : PlatformViewRegistry {
    private val factories = HashMap<String, PlatformViewFactory>()

    /** The views Flutter created, by id. */
    val views = LinkedHashMap<Int, PlatformView>()

    init {
        // Only create is answered; Flutter also handles dispose, resize, touch and others on this
        // channel.
        MethodChannel(messenger, "flutter/platform_views").setMethodCallHandler { call, result ->
            when (call.method) {
                "create" -> {
                    val id = call.argument<Int>("id")!!
                    val factory = factories[call.argument<String>("viewType")]
                    if (factory == null || id in views) {
                        result.error("error", "cannot create view $id of type ${call.argument<String>("viewType")}", null)
                    } else {
                        // The params are passed on as they arrive; Flutter first decodes them with
                        // the factory's codec.
                        val view = factory.create(context, id, call.argument<Any>("params"))
                        views[id] = view
                        val screen = context.resources.displayMetrics
                        view.getView()?.run {
                            measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY))
                            layout(0, 0, screen.widthPixels, screen.heightPixels)
                        }
                        result.success(id)
                    }
                }
                else -> result.notImplemented()
            }
        }
    }

    override fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean =
        factories.putIfAbsent(viewTypeId, factory) == null
}
