/*
 * Checks which card kind and payload the NFC reader, built from the app's read settings, reports
 * for simulated tags. The read helper builds a reader from a ReadSettingBuilder and asserts that
 * its init answers ININ_OK. It then taps the card's intent and records the IC-card success and the
 * latest status from the listener, idling until a result arrives or the failure state is seen.
 * Each test compares the card number or JSON payload and the type code against the values the
 * simulated card was built with. A DecodeServer is pointed at before each test and closed after
 * it.
 */
package com.calnelia.boss_client_flutter

import android.app.Application
import app.card.reader.nfc.reader.LctCardReader
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.readcard.ReadCardOutMethod
import com.vallerex.readcard.ReadSettingBuilder
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.nfc.Cards
import standin.nfc.SimulatedTag
import standin.server.DecodeServer

@RunWith(RobolectricTestRunner::class)
class NfcOtherCardsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test method, so each test gets its own server, and
     * tearDown closes it.
     */
    private val server = DecodeServer(setOf("test-app"))
    /**
     * Every simulated card shares this UID, so any read that falls back to a plain IC card reports
     * the hex text 04112233.
     */
    private val uid = byteArrayOf(0x04, 0x11, 0x22, 0x33)

    @Before
    fun setUp() = pointReaderAt(app, server)

    @After
    fun tearDown() = server.close()

    /** The card tapped on the reader the app builds (ReadCardType.NFC); the IC-card result and last state. */
    private fun read(card: SimulatedTag, builder: ReadSettingBuilder = ReadCardManagerUtil.init.readSettingBuilder): Triple<String?, Int, Int> {
        // A reader is built on every call from the given builder, so a test can pass a builder
        // with extra scan types enabled.
        val reader: ReadCardOutMethod = builder.buildCreate()
        reader.readCardInit(object : InitListener {
            // Any init code other than ININ_OK fails the test from inside the callback.
            override fun onResponse(code: Int, msg: String) = assertEquals(StatusCode.ININ_OK.code, code)
        })
        var result: Pair<String?, Int>? = null
        var state = 0
        reader.readCardStart(card.tapIntent(), object : ReadCardListener {
            // Only the latest status is kept; it becomes the third element of the returned triple.
            override fun onReadCardState(status: Int, msg: String?) { state = status }
            override fun onReadICCardSuccess(cardNum: String?, cardType: Int) { result = cardNum to cardType }
        })
        // Waits until either a success or a failure state arrives; returning earlier could give a
        // null result for a card that would have been read.
        idleUntil { result != null || state == StatusCode.READCARD_FAILE.code }
        // Runs any callbacks still queued on the main looper, so states posted after the success
        // callback are recorded before the triple is built.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        // With no result, the card number is null and the type is 0.
        return Triple(result?.first, result?.second ?: 0, state)
    }

    @Test
    fun eachEnabledCardKindIsReadWithItsOwnData() {
        // The fifth to eighth digits of this number are 6604, the student kind, as the last test
        // also checks with 51006604.
        val (lct, lctType) = read(Cards.lct(uid, "5100660412345678"))
        assertEquals("5100660412345678" to StatusCode.CARD_LCT_STUDENT.code, lct to lctType)

        // The ATR is turned into bytes two hex characters at a time, so atrNum in the JSON must
        // come back as the same hex text.
        val (sb, sbType) = read(Cards.socialSecurity(uid, "86860000000000000000000041".chunked(2).map { it.toInt(16).toByte() }.toByteArray(),
            "44010000000000000000000000000001", "3", "2.00", "20200101", "20300101", "A12345678"))
        // Social security and bank results arrive as JSON text, not a bare number; the !! fails
        // the test if nothing was read.
        val sbJson = JSONObject(sb!!)
        assertEquals(StatusCode.CARD_SB.code, sbType)
        assertEquals("86860000000000000000000041", sbJson.getString("atrNum"))
        assertEquals("A12345678", sbJson.getString("cardNum"))
        assertEquals("20300101", sbJson.getString("endTime"))

        val (bank, bankType) = read(Cards.bank(uid, "6222021234567890123", "张三", "110101199001021234", "301231",
            listOf(Cards.Transaction("241201", "093015", "000000012345", "便利店"))))
        val bankJson = JSONObject(bank!!)
        assertEquals(StatusCode.CARD_BANK.code, bankType)
        assertEquals("6222021234567890123", bankJson.getString("cardNum"))
        assertEquals("张三", bankJson.getString("name"))
        // The single transaction given to the card comes back first in transDetail, with its
        // amount and merchant unchanged.
        val trans = bankJson.getJSONArray("transDetail").getJSONObject(0)
        assertEquals("000000012345", trans.getString("amount"))
        assertEquals("便利店", trans.getString("merchant"))

        // A plain IC card yields its UID in hex and leaves READCARD_SUCCESS as the last state.
        assertEquals(Triple("04112233", StatusCode.CARD_IC.code, StatusCode.READCARD_SUCCESS.code), read(Cards.ic(uid)))
    }

    @Test
    fun simCardIsReadOnlyWhenEnabledAndOtherwiseFallsThroughToItsId() {
        // 100 bytes holding 0 to 99, so the expected cardInfo is simply their hex text.
        val info = ByteArray(100) { it.toByte() }
        val seid = ByteArray(10) { (0xA0 + it).toByte() }
        // With the default scan types the SIM card is not recognised and is reported by its UID as
        // an IC card.
        val (plain, plainType) = read(Cards.cmccSim(uid, info, seid))
        assertEquals("04112233" to StatusCode.CARD_IC.code, plain to plainType)

        // Adds CARD_CMCC_SIM to the enabled scan types; only this builder reads the same card as a
        // SIM.
        val simBuilder = ReadCardManagerUtil.init.readSettingBuilder.buildEnableCardScanType(EnableCardScanType.CARD_CMCC_SIM)
        val (sim, simType) = read(Cards.cmccSim(uid, info, seid), simBuilder)
        val json = JSONObject(sim!!)
        assertEquals(StatusCode.CARD_CMCC_SIM.code, simType)
        // The expected text comes from the library's own hex helper, so the assertion does not
        // depend on its letter case.
        assertEquals(com.vallerex.utils.BytesUtils.bytesToHexString(info), json.getString("cardInfo"))
        // The ten seid bytes 0xA0 + 0 to 0xA0 + 9 give A0A1A2A3A4A5A6A7A8A9.
        assertEquals("A0A1A2A3A4A5A6A7A8A9", json.getString("seid"))
    }

    @Test
    fun aPaymentCardWithoutUnionPayIsNotReadAsABankCard() {
        // A payment card built with unionPay = false and empty fields falls back to its UID as an
        // IC card.
        val (id, type) = read(Cards.bank(uid, "", "", "", "", emptyList(), unionPay = false))
        assertEquals("04112233" to StatusCode.CARD_IC.code, id to type)
    }

    @Test
    fun lctCardKindFollowsDigitsFiveToEight() {
        // Only digits five to eight decide the kind: 6604 gives student, 6605 old, and 6612
        // normal.
        assertEquals(StatusCode.CARD_LCT_STUDENT.code, LctCardReader.cardType("51006604"))
        assertEquals(StatusCode.CARD_LCT_OLD.code, LctCardReader.cardType("51006605"))
        assertEquals(StatusCode.CARD_LCT_NORMAL.code, LctCardReader.cardType("51006612"))
        // 51007712 has 7712 in those places, which matches none of them, so the result is -1.
        assertEquals(-1, LctCardReader.cardType("51007712"))
    }
}
