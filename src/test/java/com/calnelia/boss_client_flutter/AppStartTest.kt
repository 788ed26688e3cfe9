/*
 * Checks app start-up under Robolectric. It covers the Application type and its VoIP log setting,
 * the read_card_plugin method and event channels registered on MainActivity's engine, the NFC
 * status codes and opening NFCActivity. It also checks the Application's own image loader on PNG,
 * SVG and missing files. Each test builds its own MainActivity through startMain, and nfcStatus
 * reads statusCode from the map that getNfcStatus replies with.
 */
package com.calnelia.boss_client_flutter

import android.Manifest
import android.app.Application
import android.graphics.drawable.BitmapDrawable
import android.nfc.NfcAdapter
import android.provider.Settings
import androidx.appcompat.widget.Toolbar
import coil.request.ImageRequest
import com.calnelia.boss_client_flutter.linphone.LinphoneApplication
import io.flutter.embedding.engine.dart.DartExecutor
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.Factory
import org.linphone.core.LogCollectionState
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun startMain() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * The cast throws if the reply is not a map; a map without statusCode gives null.
     */
    private fun DartExecutor.nfcStatus() = (call("read_card_plugin", "getNfcStatus") as Map<*, *>)["statusCode"]

    @Test
    fun startsAndRegistersTheReadCardChannels() {
        assertTrue(app is LinphoneApplication)
        assertEquals(LogCollectionState.Enabled, Factory.instance().logCollectionState)
        assertNotNull(ReadCardManagerUtil.init.readSettingBuilder)
        val dart = startMain().get().flutterEngine.dartExecutor
        assertTrue(dart.hasHandler("read_card_plugin"))
        assertTrue(dart.hasHandler("read_card_plugin/event"))
    }

    @Test
    fun getNfcStatusAnswersEachNfcState() {
        val dart = startMain().get().flutterEngine.dartExecutor
        val adapter = nfcOn(app)
        // Each step removes one more condition, and the code rises with it: 0 with NFC on, 1 once
        // the adapter is disabled, 2 once the NFC permission is denied and 3 once no NFC hardware
        // exists.
        assertEquals(0, dart.nfcStatus())
        shadowOf(adapter).setEnabled(false)
        assertEquals(1, dart.nfcStatus())
        shadowOf(app).denyPermissions(Manifest.permission.NFC)
        assertEquals(2, dart.nfcStatus())
        ShadowNfcAdapter.setNfcHardwareExists(false)
        assertEquals(3, dart.nfcStatus())
    }

    @Test
    fun jumpNfcToReadIDCardOpensTheNfcScreen() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
        nfcOn(app)
        val main = startMain().get()
        // The jump call must answer the string "0" and queue an NFCActivity intent, which is then
        // built into the screen.
        assertEquals("0", main.flutterEngine.dartExecutor.call("read_card_plugin", "jumpNfcToReadIDCard"))
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(NFCActivity::class.java.name, intent.component!!.className)
        val nfc = Robolectric.buildActivity(NFCActivity::class.java, intent).setup().get()
        assertNotNull(nfc.findViewById<Toolbar>(R.id.toolbar_idcard).navigationIcon)
        // The toast appears only after setup, so the test idles until one exists before comparing
        // its text.
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("NFC已准备就绪，请贴卡!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun createsTheVoipCoreOnceWhileItRuns() {
        LinphoneApplication.createConfig(app)
        // The first ensureCoreExists creates the core and returns true; the second returns false
        // because a core is already running.
        assertTrue(LinphoneApplication.ensureCoreExists(app))
        assertFalse(LinphoneApplication.coreContext.stopped)
        assertFalse(LinphoneApplication.ensureCoreExists(app))
        // A 37 by 21 PNG is written to the cache, and loading it at Size.ORIGINAL must keep
        // exactly those dimensions.
        val png = File(app.cacheDir, "a.png").also { ImageIO.write(BufferedImage(37, 21, BufferedImage.TYPE_INT_RGB), "png", it) }
        assertEquals(37 to 21, (load(png) as BitmapDrawable).bitmap.let { it.width to it.height })
    }

    /** The data loaded at its own size by the Application's own image loader: the drawable, or the error's throwable. */
    private fun load(data: Any): Any {
        // result stays null until one of the two listener callbacks runs, and the wait below
        // depends on that.
        var result: Any? = null
        (app as LinphoneApplication).newImageLoader().enqueue(ImageRequest.Builder(app).data(data).size(coil.size.Size.ORIGINAL)
            .listener(onSuccess = { _, r -> result = r.drawable }, onError = { _, r -> result = r.throwable }).build())
        idleUntil { result != null }
        return result!!
    }

    @Test
    fun imageLoaderDecodesSvgAndReportsAMissingFile() {
        val svg = File(app.cacheDir, "b.svg").apply {
            // The SVG declares 30 by 10, and the decoded bitmap must match that size.
            writeText("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"30\" height=\"10\"><rect width=\"30\" height=\"10\" fill=\"red\"/></svg>")
        }
        assertEquals(30 to 10, (load(svg) as BitmapDrawable).bitmap.let { it.width to it.height })
        // A missing file comes back through onError as its throwable, here a
        // FileNotFoundException.
        assertTrue(load(File(app.cacheDir, "none.png")) is java.io.FileNotFoundException)
    }
}
