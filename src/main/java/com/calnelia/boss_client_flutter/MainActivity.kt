package com.calnelia.boss_client_flutter

import com.example.card_plugin.CardPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/**
 * The Flutter host: adds the card plug-in (make_card_plugin, quzhu_card_plugin) and registers the
 * app's read-card channels on the engine.
 */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(CardPlugin())
        ReadCardMethodChannel(flutterEngine.dartExecutor.binaryMessenger, this)
    }
}
