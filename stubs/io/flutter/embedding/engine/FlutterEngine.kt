// Stand-in for Flutter's FlutterEngine: holds the in-memory DartExecutor; nothing is rendered.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine(val context: Context) {
    val dartExecutor = DartExecutor()

    fun destroy() {
        dartExecutor.detach()
    }
}
