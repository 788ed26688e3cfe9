package com.calnelia.boss_client_flutter

import android.Manifest
import android.app.Application
import android.content.Intent
import android.nfc.NfcAdapter
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import org.robolectric.RuntimeEnvironment
import com.calnelia.boss_client_flutter.linphone.LinphoneApplication
import com.vallerex.readcard.ReadCardOutMethod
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun startsAndRegistersTheReadCardChannels() {
        assertTrue(app is LinphoneApplication)
        assertEquals(LogCollectionState.Enabled, Factory.instance().logCollectionState)
        assertNotNull(ReadCardManagerUtil.init.readSettingBuilder)
        val engine = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine
        assertTrue(engine.dartExecutor.hasHandler("read_card_plugin"))
        assertTrue(engine.dartExecutor.hasHandler("read_card_plugin/event"))
    }
}
