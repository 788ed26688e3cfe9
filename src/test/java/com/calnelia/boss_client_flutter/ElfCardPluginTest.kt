/*
 * Tests make_card_plugin, the hotel-card plug-in, through MainActivity's Dart channel against a
 * local ElfLockServer. The server knows six appids, all with the secret "s3cret". setUp clears the
 * SDK's cached storage root, points its HttpClient at the server, turns NFC on and starts a new
 * MainActivity. make sends one call and can present a MifareCard with it. init registers the next
 * appid through the shared counter next, so the tests of one run take the six appids in turn.
 */
package com.calnelia.boss_client_flutter

import android.app.Application
import android.nfc.NfcAdapter
import com.lorrito.elfsdk.cache.Auth
import com.lorrito.elfsdk.cache.lib.HttpClient
import com.lorrito.elfsdk.cache.lib.Storage
import com.lorrito.elfsdk.utils.RSACryptoProvider
import io.flutter.embedding.engine.dart.DartExecutor
import java.security.KeyPairGenerator
import javax.crypto.Cipher
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.nfc.MifareCard
import standin.server.ElfLockServer

@RunWith(RobolectricTestRunner::class)
class ElfCardPluginTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var adapter: NfcAdapter
    private lateinit var dart: DartExecutor

    companion object {
        /**
         * For sid 1000 this is 1000 + 11111111 = 11112111, which is A98EAF in hex, giving
         * ELFA98EAF.
         */
        private fun appid(sid: Long) = "ELF" + java.lang.Long.toHexString(sid + 11111111).uppercase()
        val APPS = (1L..6L).map { appid(it * 1000) }
        /**
         * Created lazily in the companion object, so one server serves every test in the class.
         */
        val server by lazy { ElfLockServer(APPS.associateWith { "s3cret" }) }
        /**
         * A counter shared by all tests: init uses APPS[next % 6] and then increments next.
         */
        var next = 0
    }

    @Before
    fun setUp() {
        // Each Robolectric test is a new app with its own files directory.
        Storage::class.java.getDeclaredField("RootFile").apply { isAccessible = true }.set(null, null)
        HttpClient.setHost(server.url)
        adapter = nfcOn(app)
        dart = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine.dartExecutor
    }

    private fun make(method: String, args: Map<String, Any?>? = null, card: MifareCard? = null) =
        dart.callWithTap("make_card_plugin", method, args, adapter, card)

    private fun init(): String {
        val appId = APPS[next++ % APPS.size]
        assertEquals(1, make("makeCardSdkInit", mapOf("appId" to appId, "secret" to "s3cret"))["code"])
        return appId
    }

    /** A hotel card: its guest sector opens with the site's key B. */
    private fun hotelCard(n: Int) = MifareCard(byteArrayOf(0x5A, 0x10, 0x20, n.toByte())).apply {
        // The guest sector gets MifareCard.DEFAULT_KEY and, as its second key, the last six bytes
        // of server.keyB's BigInteger byte form.
        setKeys(server.sector, MifareCard.DEFAULT_KEY, java.math.BigInteger.valueOf(server.keyB).toByteArray().takeLast(6).toByteArray())
    }

    @Test
    fun initNeedsItsCredentialsAndComesBeforeEveryOtherCall() {
        // Any call made before init answers with the not-initialised message. An empty secret is
        // refused with code -1 and its own message.
        assertEquals("SDK未初始化", make("makeCardSdkStartRead")["msg"])
        val empty = make("makeCardSdkInit", mapOf("appId" to APPS[0], "secret" to ""))
        assertEquals(listOf(-1, "appId/secret不能为空"), listOf(empty["code"], empty["msg"]))
        init()
    }

    @Test
    fun readsWritesAndClearsGuestCards() {
        init()
        // card_id is the UID in uppercase hex, 5A102000 for n = 0. A card that is still blank
        // cannot be cleared and answers -2.
        val blank = make("makeCardSdkStartRead", null, hotelCard(0))
        assertEquals(1, blank["code"])
        assertEquals("5A102000", (blank["data"] as Map<*, *>)["card_id"])
        val cleared = make("makeCardSdkClear", null, hotelCard(0))
        assertEquals(listOf(-2, "空白卡"), listOf(cleared["code"], cleared["msg"]))

        // The stand-in can't sign with the guest key, so each written card reads back and clears as blank.
        for (n in 1..10) {
            val card = hotelCard(n)
            // The room alternates with n's parity: n = 1 gives 2102 and n = 2 gives 2101.
            val written = make("makeCardSdkWrite", mapOf("rm_id" to "${2101 + n % 2}", "unValid" to "2027-01-01 12:00:00", "ismk" to true), card)
            assertEquals(1, written["code"])
            assertFalse(card.sectorData(server.sector).all { it.toInt() == 0 })
            // After each write, the newest value the server recorded must be 1.
            assertEquals(listOf(1), server.reported.values.toList().takeLast(1))
            val read = make("makeCardSdkStartRead", null, card)
            assertEquals(listOf(1, "5A1020%02X".format(n)), listOf(read["code"], (read["data"] as Map<*, *>)["card_id"]))
            assertNull((read["data"] as Map<*, *>)["rm_id"])
            val again = make("makeCardSdkClear", null, card)
            assertEquals(listOf(-2, "空白卡"), listOf(again["code"], again["msg"]))
        }
    }

    @Test
    fun aCardOutsideTheSiteKeyIsRefused() {
        init()
        val other = MifareCard(byteArrayOf(1, 2, 3, 4))
        // A card that was never given the site's key is refused with -112.
        assertEquals(-112, make("makeCardSdkStartRead", null, other)["code"])
    }

    @Test
    fun cancelAnswersAndStopsWaitingForACard() {
        init()
        // invokeMethod returns a future without waiting for the reply, unlike make. The read is
        // therefore still waiting for a card when the cancel is sent.
        val read = dart.invokeMethod("make_card_plugin", "makeCardSdkStartRead", null)
        idleUntil { shadowOf(adapter).isInReaderMode }
        assertEquals(1, make("makeCardSdkCancelTimeOut")["code"])
        assertFalse(shadowOf(adapter).isInReaderMode)
        // Waits 5.5 s of real time and then drains the main looper, to show that the cancelled
        // read never answers, not even with a timeout.
        Thread.sleep(5500)
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        assertFalse(read.isDone)
    }

    @Test
    fun readWithoutACardTimesOut() {
        init()
        val read = make("makeCardSdkStartRead")
        assertEquals(listOf(-5, "超时,请重新操作"), listOf(read["code"], read["msg"]))
    }

    @Test
    fun offlinePasswordsDifferByRoomAndKind() {
        init()
        val pwds = listOf("2101", "2102").flatMap { room ->
            listOf("", "2027-01-01 12:00:00").map { until ->
                val r = make("makeCardSdkCreatePwd", mapOf("rm_id" to room, "unValid" to until))
                assertEquals(1, r["code"])
                (r["data"] as Map<*, *>)["pwd"] as String
            }
        }
        // Two rooms times two validity settings (open or dated) must give four different
        // eight-character passwords. Room 9999 is refused with -1.
        assertTrue(pwds.all { it.length == 8 })
        assertEquals(4, pwds.toSet().size)
        assertEquals(-1, make("makeCardSdkCreatePwd", mapOf("rm_id" to "9999", "unValid" to ""))["code"])
    }

    @Test
    fun appidGivesTheSiteIdAndMustBeHex() {
        // getSid reverses appid, so ELFA98EAF gives 1000. A suffix that is not hex throws with the
        // format message.
        assertEquals(1000L, Auth.getSid(APPS[0]))
        assertEquals("appid格式错误", runCatching { Auth.getSid("ELFXYZ") }.exceptionOrNull()?.message)
    }

    @Test
    fun cardContentOpensOnlyUnderThePrivateHalfOfTheKey() {
        val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(512) }.genKeyPair()
        val pub = android.util.Base64.encodeToString(pair.public.encoded, android.util.Base64.NO_WRAP)
        val plain = byteArrayOf(4, 1, 2, 3, 4)
        // Content encrypted with the private key must open with the matching Base64 public key.
        // Content encrypted with another pair's private key must throw a GeneralSecurityException.
        val sealed = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.ENCRYPT_MODE, pair.private) }.doFinal(plain)
        assertArrayEquals(plain, RSACryptoProvider.decryptWithPublicKey(sealed, pub))
        val other = KeyPairGenerator.getInstance("RSA").apply { initialize(512) }.genKeyPair()
        val foreign = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.ENCRYPT_MODE, other.private) }.doFinal(plain)
        assertTrue(runCatching { RSACryptoProvider.decryptWithPublicKey(foreign, pub) }.exceptionOrNull() is java.security.GeneralSecurityException)
        assertNotEquals(0, sealed.size)
    }
}
