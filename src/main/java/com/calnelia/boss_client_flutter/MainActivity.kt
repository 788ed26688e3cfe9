package com.calnelia.boss_client_flutter

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/**
 * The Flutter host: registers the app's read-card channels on the engine.
 */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        ReadCardMethodChannel(flutterEngine.dartExecutor.binaryMessenger, this)
    }
}
