/*
 * Tests readers on a simulated USB SAM device. samReader saves a read_config JSON holding the app
 * id and any extra fields, reloads the setting builder from it, plugs the device in and inits a
 * reader of the given type. After each test the SamUsbDevice instance is closed, so the next test
 * starts unplugged. The tests read ID cards with fingerprints, the other card kinds, passports and
 * M1 jobs, check a finger on the module against the card, and check the reply rules of
 * ApduCommand.
 */
package com.calnelia.boss_client_flutter

import android.app.Application
import app.card.reader.ReaderHolder
import com.vallerex.cache.SpUtlils
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.sam.usb.SamUsbDevice
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import reader.sam.ApduCommand
import standin.nfc.Cards
import standin.nfc.IdCardTag
import standin.nfc.MifareCard
import standin.usb.UsbSam

@RunWith(RobolectricTestRunner::class)
class SamUsbReadersTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @After
    fun unplug() = SamUsbDevice.getInit().close()

    /**
     * Parses hex two characters at a time; a trailing odd character is dropped.
     */
    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    /** The app's saved reader settings (read_config), then the reader of the type on the SAM reader plugged in. */
    private fun samReader(type: ReadCardType, sam: UsbSam, config: String = "") = run {
        // The extra config is placed inside the JSON object, so any fragment passed in must start
        // with a comma.
        SpUtlils.putString(ReadCardManagerUtil.READ_CONFIG_KEY, """{"appid":"test-app"$config}""")
        // Must come after putString so the builder reads the config just saved.
        ReadCardManagerUtil.init.initReadSettingBuilder(app)
        plugIn(sam)
        // Init is asserted here, so callers get a reader that answered ININ_OK.
        initReader(type).also { assertEquals(StatusCode.ININ_OK.code, it.second) }.first
    }

    /** Two ID cards whose fingerprint files hold a right thumb (11) and a left thumb (16) template. */
    private fun cardsWithFingerprints() = twoIdCards(0x50).map { card ->
        val fingerprint = ByteArray(1024) { (it * 7 + card.uid[0]).toByte() }.also { it[5] = 11; it[512 + 5] = 16 }
        IdCardTag(card.uid, card.holder.copy(fingerprint = fingerprint))
    }

    @Test
    fun samUsbReaderSendsItsSamCodeAndReadsIdCardsWithTheirFingerprints() {
        val code = "00112233445566778899AABBCCDDEEFF"
        val sam = UsbSam(hex(code))
        val cards = cardsWithFingerprints()
        // The SAM code in the config is the same hex the device was built with; decodeImageType is
        // set to 2.
        val reader = samReader(ReadCardType.SAM_USB, sam, ""","samACCode":"$code","decodeImageType":2""")
        assertFingerprints(cards, readCardsInTurn(reader, sam::place, cards, emptyList()))
    }

    /** Each card was read with its own fingerprint bytes. */
    private fun assertFingerprints(cards: List<IdCardTag>, results: CardResults) {
        for (card in cards) {
            // The last result for each ID number is taken, since a card can be reported more than
            // once.
            val read = results.idCards.last { it.id == card.holder.idNumber }
            assertArrayEquals(card.holder.fingerprint, read.fingerPrint)
            // fingerPrintData must be the encoded form of the raw fingerprint bytes.
            assertEquals(ApduCommand.encodeFingerprint(card.holder.fingerprint), read.fingerPrintData)
        }
    }

    @Test
    fun sam202ReaderReadsIdCardsAndReportsBankSocialSecurityIcAndM1Cards() {
        val sam = UsbSam()
        val reader = samReader(ReadCardType.SAM_202_USB, sam)
        val bank = Cards.bank(hex("04998877"), "6222021234567890123", "王五", "110101198001011234", "301231",
            listOf(Cards.Transaction("241201", "120000", "000000001000", "超市")))
        val socialSecurity = Cards.socialSecurity(hex("04D1E2F3"), hex("86860000000000000000000041"), "44010000000000000000000000000001",
            "3", "2.00", "20200101", "20300101", "A12345678")
        val cards = cardsWithFingerprints()
        val results = readCardsInTurn(reader, sam::place, cards, listOf(bank, socialSecurity, Cards.ic(hex("04112233")), MifareCard(hex("5A6B7C8D"))))
        assertFingerprints(cards, results)
        // Repeated reports are removed; the bank card comes first and is checked by its number,
        // then the others by UID and type.
        val others = results.others.distinct()
        assertEquals(StatusCode.CARD_BANK.code, others[0].second)
        assertTrue(others[0].first!!.contains("6222021234567890123"))
        assertEquals(listOf("04D1E2F3" to StatusCode.CARD_SB.code, "04112233" to StatusCode.CARD_IC.code,
            "5A6B7C8D" to StatusCode.CARD_M1.code), others.drop(1))
        // The USB flag is cleared once the reads have finished.
        assertFalse(com.vallerex.constants.Constant.OPEN_USB)
    }

    @Test
    fun sam202ReaderReadsPassports() {
        val sam = UsbSam()
        val reader = samReader(ReadCardType.SAM_202_USB, sam)
        readPassportOn(reader, sam::place)
    }

    @Test
    fun sam202ReaderReadsWritesAndRekeysM1Cards() {
        val sam = UsbSam()
        val card = MifareCard(hex("5A6B7C8D"))
        // The card is already on the reader before the reader is created.
        sam.place(card)
        val reader = samReader(ReadCardType.SAM_202_USB, sam)
        // The session made by init is reached through ReaderHolder to run the M1 jobs.
        checkM1Jobs(ReaderHolder.reader!!, card)
        reader.readCardReleaseDestory()
    }

    @Test
    fun sam202ReaderChecksTheFingerOnTheModuleAgainstTheCard() {
        val sam = UsbSam(checksFingers = true)
        val card = cardsWithFingerprints()[0]
        val reader = samReader(ReadCardType.SAM_202_USB, sam, ""","decodeImageType":1""")
        val checks = java.util.concurrent.CopyOnWriteArrayList<Pair<Boolean, String>>()
        var read = false
        reader.readCardStart(null, object : ReadCardListener {
            override fun onReadIDCardSuccess(bean: com.vallerex.bean.IdCardData) { read = true }
            override fun onCheckFP(success: Boolean, msg: String, data: ByteArray) { checks.add(success to msg) }
        })
        sam.place(card)
        runInRealTime { read }
        // The sensor holds the first half of the card's fingerprint file, the one with finger code
        // 11.
        sam.firmware.fingerOnSensor = card.holder.fingerprint.copyOf(512)
        // Checks fingers 11, 16 and 0 in turn, each time waiting for the n-th callback, so only
        // the finger on the sensor, 11, passes.
        for ((fp, n) in listOf(11 to 1, 16 to 2, 0 to 3)) {
            ReaderHolder.reader!!.checkFP(fp.toByte(), 2000)
            runInRealTime { checks.size == n }
        }
        assertEquals(listOf(true, false, false), checks.map { it.first })
        // The third check, with finger 0, fails with the message about the finger position.
        assertEquals("核验失败，指位信息不符合", checks[2].second)
        reader.readCardReleaseDestory()
    }

    @Test
    fun samReplyRules() {
        // A reply is built from status bytes and eight info bytes; the check byte is the XOR of
        // everything after the first five bytes.
        val status = hex("AAAAAA9669000F000090050010") + hex("0102030405060708")
        val frame = status + ApduCommand.xorChecksum(status.copyOfRange(5, status.size))
        assertTrue(ApduCommand.isResponseOk(frame))
        assertEquals("0102030405060708", ApduCommand.parseSamInfo(frame))
        // A wrong check byte or a cut frame is no answer.
        assertFalse(ApduCommand.isResponseOk(frame.copyOf(frame.size - 1) + 0x00))
        // A frame cut to 12 bytes is not accepted, and its SAM info is the empty string.
        assertFalse(ApduCommand.isResponseOk(frame.copyOf(12)))
        assertEquals("", ApduCommand.parseSamInfo(frame.copyOf(12)))
        // Finger codes 11 and 20 map to finger names; an unknown code such as 99 gives an empty
        // string.
        assertEquals(listOf("右手拇指", "左手小指", ""), listOf<Byte>(11, 20, 99).map { ApduCommand.fingerprint.encode(it) })
    }
}
