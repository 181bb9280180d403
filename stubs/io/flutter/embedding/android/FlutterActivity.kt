// Stand-in for the Flutter embedding's FlutterActivity, which no registry here serves: a plain
// Activity. onCreate builds a FlutterEngine and hands it to configureFlutterEngine; onStart starts
// "Dart" once, with getDartEntrypointArgs(). Whoever plays the Dart side reaches the engine through
// flutterEngine.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    override fun onStart() {
        super.onStart()
        flutterEngine?.dartExecutor?.let { if (!it.isExecutingDart) it.executeDartEntrypoint(getDartEntrypointArgs()) }
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    open fun getDartEntrypointArgs(): List<String>? = null
}
