package com.calnelia.boss_client_flutter

import android.content.Context
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
import io.flutter.embedding.engine.dart.DartExecutor
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until the condition holds, for work that other threads post to it. */
fun idleUntil(timeoutMs: Long = 15000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Dart's invokeMethod, waited for. */
fun DartExecutor.call(channel: String, method: String, arguments: Any? = null): Any? {
    val reply = invokeMethod(channel, method, arguments)
    idleUntil { reply.isDone }
    return reply.get()
}

/** The phone has NFC hardware, switched on, and the app holds the NFC permission it declares. */
fun nfcOn(context: Context): NfcAdapter {
    shadowOf(context.applicationContext as android.app.Application).grantPermissions(android.Manifest.permission.NFC)
    shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
    val adapter = NfcAdapter.getDefaultAdapter(context)
    shadowOf(adapter).setEnabled(true)
    return adapter
}

/** The app's reader settings (read_config, as the Flutter side saves them) point at the decode server. */
fun pointReaderAt(context: Context, server: standin.server.DecodeServer, appId: String = "test-app") {
    android.provider.Settings.Secure.putString(context.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4")
    com.vallerex.cache.SpUtlils.putString(
        ReadCardManagerUtil.READ_CONFIG_KEY,
        """{"ip":"127.0.0.1","port":${server.port},"standbyIp":"","standbyPort":0,"appid":"$appId"}"""
    )
    ReadCardManagerUtil.init.initReadSettingBuilder(context)
    com.example.card_plugin.ReadCardManagerUtil.init.initReadSettingBuilder(context)
}

/** A card tapped on the phone: Android hands its tag to the Activity holding foreground dispatch. */
fun tap(adapter: NfcAdapter, card: standin.nfc.SimulatedTag, activity: org.robolectric.android.controller.ActivityController<*>) {
    shadowOf(adapter).intent.send(activity.get(), 0, card.tapIntent())
    activity.newIntent(shadowOf(activity.get()).nextStartedActivity)
}

/**
 * Let the framework's own tag technology code run, so that connect, transceive and close reach the
 * card stand-in's tag service (Robolectric's shadows answer with canned data instead).
 */
@org.robolectric.annotation.Implements(className = "android.nfc.tech.BasicTagTechnology")
class RealTagTechnology

@org.robolectric.annotation.Implements(className = "android.nfc.tech.IsoDep")
class RealIsoDep

/** A card held to the phone while an app has NFC reader mode on: Android calls back on its own thread. */
fun tapInReaderMode(adapter: NfcAdapter, card: standin.nfc.SimulatedTag) {
    val tap = Thread { shadowOf(adapter).dispatchTagDiscovered(card.tag) }
    tap.start()
    tap.join()
}

/** Dart's call that waits for a card: the card is tapped once the app has turned reader mode on. */
fun DartExecutor.callWithTap(channel: String, method: String, arguments: Any?, adapter: NfcAdapter, card: standin.nfc.SimulatedTag?): Map<*, *> {
    val reply = invokeMethod(channel, method, arguments)
    if (card != null) {
        idleUntil { shadowOf(adapter).isInReaderMode || reply.isDone }
        if (!reply.isDone) tapInReaderMode(adapter, card)
    }
    idleUntil { reply.isDone }
    return reply.get() as Map<*, *>
}
