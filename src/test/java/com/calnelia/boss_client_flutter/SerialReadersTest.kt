/*
 * Tests serial-port readers against simulated devices, with a DecodeServer for readers that decode
 * ID cards remotely. readOn records the device so it is closed after the test, inits a reader of
 * the type on the device path, and asserts that the serial flag is set once the port is open. It
 * then reads the two ID cards and any other cards in turn, and asserts that the flag is cleared
 * afterwards. Other tests check the SAM code setting, passports, stopping on release, failure on a
 * missing device path and the frame rules.
 */
package com.calnelia.boss_client_flutter

import android.app.Application
import app.card.reader.ReaderHolder
import app.card.task.usb.UsbApduChannel
import app.readcard.session.ReadCardSession
import com.vallerex.constants.Constant
import com.vallerex.constants.LocalCmd
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.utils.ReadCardUtils
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import reader.sam.ApduCommand
import standin.nfc.Cards
import standin.nfc.SimulatedTag
import standin.serial.DkReader
import standin.serial.ReaderBoard
import standin.serial.SamModule
import standin.serial.SerialDevice
import standin.server.DecodeServer

@RunWith(RobolectricTestRunner::class)
class SerialReadersTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = DecodeServer(setOf("test-app"))
    /**
     * The same two ID cards are read by every readOn call.
     */
    private val idCards = twoIdCards(0x10)
    private val devices = ArrayList<SerialDevice>()

    @Before
    fun setUp() = pointReaderAt(app, server)

    @After
    fun tearDown() {
        // Every device made in a test is closed, including the module used outside readOn.
        devices.forEach { it.close() }
        server.close()
    }

    /** Reads two ID cards and then the other cards on the reader of the type behind the serial device. */
    private fun readOn(type: ReadCardType, device: SerialDevice, vararg others: SimulatedTag): CardResults {
        devices.add(device)
        val (reader, code) = initReader(type, device.path)
        assertEquals(StatusCode.ININ_OK.code, code)
        // The flag must be set while the reader is open and cleared once readCardsInTurn has
        // finished.
        assertTrue(Constant.OPEN_SERIALPORT)
        return readCardsInTurn(reader, device::place, idCards, others.toList()).also { assertFalse(Constant.OPEN_SERIALPORT) }
    }

    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    @Test
    fun boardReaderReadsIdCardsThroughTheDecodeServerAndTransitSocialSecurityAndIcCards() {
        val results = readOn(ReadCardType.SERIALPORT, ReaderBoard(),
            Cards.lct(hex("04A1B2C3"), "5100660412345678"),
            Cards.socialSecurity(hex("04D1E2F3"), hex("86860000000000000000000041"), "44010000000000000000000000000001",
                "3", "2.00", "20200101", "20300101", "A12345678"),
            Cards.ic(hex("04112233")))
        // Repeats are removed; LCT cards report their number, social security cards the ATR hex,
        // and IC cards their UID.
        assertEquals(listOf("5100660412345678" to StatusCode.CARD_LCT_STUDENT.code,
            "86860000000000000000000041" to StatusCode.CARD_SB.code, "04112233" to StatusCode.CARD_IC.code), results.others.distinct())
        // Board readers log in to the decode server.
        assertTrue(server.handled.contains("login"))
    }

    @Test
    fun dkReaderReadsIdCardsThroughTheDecodeServerAndIcCards() {
        val results = readOn(ReadCardType.SERIALPORT_DK, DkReader(), Cards.ic(hex("04556677")))
        // No distinct here: the DK reader must report the IC card exactly once.
        assertEquals(listOf("04556677" to StatusCode.CARD_IC.code), results.others)
    }

    @Test
    fun samReadersReadIdCardsDecodedByTheModule() {
        // The SAM code set on the builder matches the first module's code; the second module is
        // built without one.
        ReadCardManagerUtil.init.readSettingBuilder.buildSAMCode(hex("00112233445566778899AABBCCDDEEFF"))
        readOn(ReadCardType.SAM_SERIALPORT, SamModule(hex("00112233445566778899AABBCCDDEEFF")))
        readOn(ReadCardType.SAM_SERIALPORT_L550, SamModule())
        // Modules decode ID cards themselves, so no login reaches the server.
        assertFalse(server.handled.contains("login"))
    }

    @Test
    fun multiCardSamReaderReadsIdAndBankCardsAndPassports() {
        val bank = Cards.bank(hex("04998877"), "6222021234567890123", "王五", "110101198001011234", "301231",
            listOf(Cards.Transaction("241201", "120000", "000000001000", "超市")))
        val results = readOn(ReadCardType.SAM_SERIALPORT_Multid, SamModule(), bank)
        assertEquals(StatusCode.CARD_BANK.code, results.others[0].second)
        assertTrue(results.others[0].first!!.contains("6222021234567890123"))

        // A second module, added to the list so it is closed in tearDown.
        val module = SamModule().also { devices.add(it) }
        val (reader, _) = initReader(ReadCardType.SAM_SERIALPORT_Multid, module.path)
        // release = false leaves the reader open for the polling check below.
        readPassportOn(reader, module::place, release = false)
        // Released while it polls for a card, the session stops polling.
        reader.readCardStart(null, CardResults())
        // The holder's reader is cast to ReadCardSession to reach scanFuture.
        val session = ReaderHolder.reader as ReadCardSession
        reader.readCardReleaseDestory()
        // Releasing while it polls must finish the scan future.
        runInRealTime { session.scanFuture!!.isDone }
    }

    @Test
    fun aMissingDevicePathEndsInitWithAFailure() {
        for (type in listOf(ReadCardType.SERIALPORT, ReadCardType.SERIALPORT_DK, ReadCardType.SAM_SERIALPORT,
                ReadCardType.SAM_SERIALPORT_L550, ReadCardType.SAM_SERIALPORT_Multid)) {
            // The type name is the assertion message, so a failure shows which reader type did not
            // fail on init.
            assertEquals(type.name, StatusCode.ININ_FAILE.code, initReader(type, "/dev/no-such-tty").second)
        }
    }

    @Test
    fun frameAndReplyRules() {
        // SAM frames: preamble, length of command and check, XOR of length and command.
        assertArrayEquals(hex("AAAAAA96690003200122"), ApduCommand.FIND_CARD)
        // A frame holding fewer bytes than its length field states is not whole.
        assertFalse(ApduCommand.isWholeFrame(hex("AAAAAA9669000C000090")))
        // A short frame gives no ID card.
        assertNull(ApduCommand.parseIdCard(hex("AAAAAA96690004000041") + 0x45, 0))
        // Board replies: steps before the files echo the command and 00; files have their exact length.
        assertNotNull(ReadCardUtils.checkBoardReply(1, LocalCmd.CMD_USB_READ[1], hex("2000") + ByteArray(16)))
        // A reply whose status is not 00 is rejected.
        assertNull(ReadCardUtils.checkBoardReply(1, LocalCmd.CMD_USB_READ[1], hex("2001")))
        // A file reply of 255 bytes is rejected because its length is not the file's exact length.
        assertNull(ReadCardUtils.checkBoardReply(4, LocalCmd.CMD_USB_READ[4], ByteArray(255)))
        // DK frames: [length][00 6F][APDU] out; an answer counts only with 90 00.
        assertArrayEquals(hex("07006F0036000008"), UsbApduChannel.instance.wrapApdu(hex("0036000008")))
        // With 90 00 the bytes after the status are returned as data.
        assertEquals(hex("0102").toList(), UsbApduChannel.instance.parseResponse(hex("06006F90000102")).second!!.toList())
        // Without 90 00 no data is returned.
        assertNull(UsbApduChannel.instance.parseResponse(hex("04006F6A82")).second)
    }
}
