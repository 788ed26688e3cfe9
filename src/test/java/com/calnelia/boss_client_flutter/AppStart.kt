/*
 * Drives the app end to end under Robolectric from a -Dcalls script, acting as the Dart side. It
 * starts a DecodeServer that accepts "demo-app", points the reader at it, turns NFC on and starts
 * MainActivity. Each step then goes to the engine's DartExecutor. A step that opens NFCActivity
 * builds that screen and stores it in screen; a later "tap" step presents the DEMO card to that
 * screen and fails with an error if no screen was opened. After every step the newest toast is
 * printed once, with toast remembering the last one printed, and the server is closed at the end.
 */
package com.calnelia.boss_client_flutter

import android.app.Application
import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.nfc.IdCardHolder
import standin.nfc.IdCardTag
import standin.server.DecodeServer

/**
 * The README's start: runs the app in Robolectric with the stand-ins on loopback, and plays Dart's
 * part. -Dcalls is a list of steps separated by spaces: a method of read_card_plugin, or
 * channel#method, each with optional =JSON arguments, or "tap" (a demo ID card tapped on the NFC
 * screen, its result confirmed). Each reply, event and toast is printed.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun start() {
        val server = DecodeServer(setOf("demo-app"))
        pointReaderAt(app, server, "demo-app")
        val adapter = nfcOn(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        println("[start] ${app.javaClass.simpleName} and MainActivity started")
        val dart = main.get().flutterEngine.dartExecutor
        dart.listen("read_card_plugin/event") { println("[event] read_card_plugin/event: $it") }
        var screen: org.robolectric.android.controller.ActivityController<NFCActivity>? = null
        var toast: CharSequence? = null
        // Without -Dcalls the script is the single step getNfcStatus. Repeated spaces leave blank
        // pieces after the split, and the filter drops them.
        for (step in System.getProperty("calls", "getNfcStatus").split(" ").filter { it.isNotBlank() }) {
            if (step == "tap") {
                val nfc = screen ?: error("tap needs jumpNfcToReadIDCard first")
                // The tag's UID is the eight bytes 0 through 7.
                tap(adapter, IdCardTag(ByteArray(8) { it.toByte() }, DEMO), nfc)
                // Waits until either the result dialog is showing or a toast that differs from the
                // last printed one appears, because a failed read only toasts.
                idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true || ShadowToast.getTextOfLatestToast() != toast }
                (ShadowDialog.getLatestDialog() as? AlertDialog)?.let {
                    println("[dialog] " + it.findViewById<TextView>(android.R.id.message)!!.text.toString().replace("\n", "; "))
                    it.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                    shadowOf(android.os.Looper.getMainLooper()).idle()
                }
            } else {
                // For example, the step other#ping={"a":1} gives channel other, method ping and
                // args {a=1}. The step getNfcStatus gives channel read_card_plugin, method
                // getNfcStatus and null args, because substringAfter returns the whole string when
                // it finds no "#".
                val call = step.substringBefore("=")
                val channel = if (call.contains("#")) call.substringBefore("#") else "read_card_plugin"
                val method = call.substringAfter("#")
                val args = step.substringAfter("=", "").takeIf { it.isNotEmpty() }?.let { toMap(JSONObject(it)) }
                println("[reply] $channel#$method: ${dart.call(channel, method, args)}")
                // Only an NFCActivity intent is taken off the started-activity queue, and peek
                // leaves any other intent queued. Each step that opens the screen replaces screen
                // with a newly built one.
                shadowOf(main.get()).peekNextStartedActivity()?.takeIf { it.component?.className == NFCActivity::class.java.name }?.let {
                    screen = Robolectric.buildActivity(NFCActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup()
                    idleUntil { ShadowToast.getTextOfLatestToast() != null }
                }
            }
            // Prints a toast only when its text differs from the last one printed, so a toast left
            // over from an earlier step is not printed again.
            ShadowToast.getTextOfLatestToast()?.takeIf { it != toast }?.let { println("[toast] $it"); toast = it }
        }
        server.close()
    }

    /**
     * Values keep JSONObject's own types, so a nested object stays a JSONObject rather than
     * becoming a map.
     */
    private fun toMap(json: JSONObject): Map<String, Any?> = json.keys().asSequence().associateWith { json.get(it) }

    companion object {
        val DEMO = IdCardHolder("王小明", "1", "01", "19920315", "广东省广州市天河区体育西路1号", "440106199203151234",
            "广州市公安局天河分局", "20180315", "20380315")
    }
}
