/*
 * Drives the quzhu_card_plugin method channel of a real MainActivity's Flutter engine against a
 * QuZhuServer and simulated MIFARE cards. setUp touches the shared server, turns NFC on and builds
 * the activity to get its Dart executor. qz calls a method, optionally with a card tap, and
 * qzDetectedTwice taps the same card twice while the call waits. Tests that need a login call init
 * first, because calls without credentials answer an error. The last test checks the AES round
 * trip, the sector parsing and the float decoding helpers directly.
 */
package com.calnelia.boss_client_flutter

import android.app.Application
import android.nfc.NfcAdapter
import com.example.card_plugin.quzhu.Config
import com.example.card_plugin.quzhu.HexString
import com.example.card_plugin.quzhu.api.entity.CardPasswordEntity
import com.example.card_plugin.quzhu.utils.AESUtils
import io.flutter.embedding.engine.dart.DartExecutor
import java.text.SimpleDateFormat
import java.util.Locale
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.nfc.MifareCard
import standin.server.QuZhuServer

@RunWith(RobolectricTestRunner::class)
class QuZhuCardPluginTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var adapter: NfcAdapter
    private lateinit var dart: DartExecutor

    companion object {
        /**
         * Lazy in the companion object, so one server serves the whole class; on first access its
         * URL is written into Config.BASE_URL so plugin requests reach it.
         */
        val server by lazy { QuZhuServer("qz-key", "qz-secret").also { Config.BASE_URL = it.url } }
    }

    @Before
    fun setUp() {
        // Touching the lazy value starts the server and sets BASE_URL before the activity and
        // plugin are built.
        server
        adapter = nfcOn(app)
        dart = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine.dartExecutor
    }

    private fun qz(method: String, args: Map<String, Any?>? = null, card: MifareCard? = null) =
        dart.callWithTap("quzhu_card_plugin", method, args, adapter, card)

    /** The call with the card detected twice before the server answers: one card, one reply. */
    private fun qzDetectedTwice(method: String, args: Map<String, Any?>?, card: MifareCard): Map<*, *> {
        // invokeMethod returns at once with a pending reply, checked through isDone and get, so
        // the card can be tapped while the call waits.
        val reply = dart.invokeMethod("quzhu_card_plugin", method, args)
        // A tap sent before the plugin turns reader mode on would be lost, so the helper waits for
        // it.
        idleUntil { shadowOf(adapter).isInReaderMode }
        // The same card is detected twice; the tests then expect a single report or decryption on
        // the server and a single reply.
        repeat(2) { tapInReaderMode(adapter, card) }
        idleUntil { reply.isDone }
        return reply.get() as Map<*, *>
    }

    /**
     * Code 1 is success in the plugin's replies.
     */
    private fun init() = assertEquals(1, qz("quZhuSdkInit", mapOf("appKey" to "qz-key", "appSecret" to "qz-secret"))["code"])

    /** A card the hotel has encrypted: its guest sector opens with the hotel's key A. */
    private fun hotelCard(n: Int) = MifareCard(byteArrayOf(0x30, 0x40, 0x50, n.toByte())).apply {
        // The server's card sector gets the server's key A, given as hex, and the default key as
        // the other key.
        setKeys(server.cardSector, HexString.toByteArray(server.cardKeyA), MifareCard.DEFAULT_KEY)
    }

    @Test
    fun initLogsInWithGoodKeysOnly() {
        val bad = qz("quZhuSdkInit", mapOf("appKey" to "qz-key", "appSecret" to "wrong"))
        // A wrong secret answers code -1 and the login-failure message.
        assertEquals(listOf(-1, "appKey或appSecret错误,sdk登录失败!"), listOf(bad["code"], bad["msg"]))
        init()
        // A method name the plugin does not handle gets the channel's NOT_IMPLEMENTED.
        assertEquals(io.flutter.plugin.common.MethodChannel.NOT_IMPLEMENTED, dart.call("quzhu_card_plugin", "quZhuSdkUnknown"))
    }

    @Test
    fun writtenGuestCardReadsBackItsRoomAndDates() {
        init()
        val card = hotelCard(1)
        val write = qzDetectedTwice("quZhuSdkWriteGuestCard", mapOf("rm_id" to "R202", "unValid" to "2027-03-04 12:00:00"), card)
        assertEquals(listOf(1, "制卡成功"), listOf(write["code"], write["msg"]))
        // The card id is the UID 30 40 50 01 as hex; filtering for it and expecting one entry
        // proves the double detection reported it only once.
        assertEquals(listOf("30405001"), server.reported.filter { it == "30405001" })
        val read = qzDetectedTwice("quZhuSdkStartRead", null, card)
        assertEquals("读卡成功！", read["msg"])
        // Time for a second request to reach the server, were one sent.
        Thread.sleep(300)
        // Exactly one decryption for the card, despite two detections and the wait above.
        assertEquals(listOf("30405001"), server.decrypted)
        val data = read["data"] as Map<*, *>
        // rm_id R202 comes back as roomNo 202.
        assertEquals("202", data["roomNo"])
        assertEquals("30405001", data["card_id"])
        // endTime is the epoch milliseconds of unValid, parsed in the default locale and time zone
        // as the test expects.
        val end = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse("2027-03-04 12:00:00")!!.time
        assertEquals(end, data["endTime"])
    }

    @Test
    fun readsFailForUnencryptedMissingAndClearedCards() {
        init()
        // A card without the hotel's keys is refused with 请先加密卡片再读卡.
        assertEquals("请先加密卡片再读卡", qz("quZhuSdkStartRead", null, MifareCard(byteArrayOf(9, 9, 9, 9)))["msg"])

        // No card is tapped here; advancing the main looper 8 seconds lets the plugin's read
        // timeout fire, giving 读卡超时.
        val pending = dart.invokeMethod("quzhu_card_plugin", "quZhuSdkStartRead", null)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(8))
        idleUntil { pending.isDone }
        assertEquals("读卡超时", (pending.get() as Map<*, *>)["msg"])

        val card = hotelCard(2)
        qz("quZhuSdkWriteGuestCard", mapOf("rm_id" to "R101", "unValid" to "2027-01-01 00:00:00"), card)
        // Clearing is checked with two detections, and a read of the cleared card then answers
        // code -1.
        assertEquals("清理卡成功", qzDetectedTwice("quZhuSdkClearCard", null, card)["msg"])
        assertEquals(-1, qz("quZhuSdkStartRead", null, card)["code"])
    }

    @Test
    fun callsBeforeInitAnswerTheHandlersError() {
        // A fresh process: nothing logged in yet.
        com.example.card_plugin.quzhu.AppContext.appKey = null
        // All three credentials are cleared so the handler sees no login at all.
        com.example.card_plugin.quzhu.AppContext.appSecret = null
        com.example.card_plugin.quzhu.AppContext.token = null
        val r = qz("quZhuSdkStartRead")
        assertEquals(listOf(-1, "登录凭证未初始化，请先调用 sdkInit"), listOf(r["code"], r["msg"]))
    }

    @Test
    fun cardDataIsEncryptedUnderTheUidKeyAndTheSectorIsTheFirstListed() {
        // The key is the UID hex, sixteen zeros and the UID hex again: 8 + 16 + 8 = 32 hex
        // characters.
        val key = "30405001" + "0".repeat(16) + "30405001"
        val data = ByteArray(48) { it.toByte() }
        // Encrypting and then decrypting 48 bytes under the same key must give the bytes back.
        assertArrayEquals(data, AESUtils.decryptHex(AESUtils.encryptHex(HexString.bytesToString(data), key), key))
        // The sector is the first number listed: 2 gives 2, 3,5 gives 3, and the non-number x
        // gives 1.
        assertEquals(listOf(2, 3, 1), listOf("2", "3,5", "x").map { CardPasswordEntity(it, "", 1).getCardSector() })
        // The four bytes are read as a big-endian IEEE 754 float, so BFC00000 gives -1.5.
        assertEquals(-1.5f, HexString.byteArrayToFloat(HexString.toByteArray("BFC00000")))
    }
}
