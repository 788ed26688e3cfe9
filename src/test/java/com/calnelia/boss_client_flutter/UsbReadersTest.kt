/*
 * Runs each USB reader type through the app's reader API under Robolectric. A test plugs a reader
 * device into the shadow UsbManager, builds and initialises the reader with initReader, then
 * places cards on that device object while the main looper runs in real time so the reader's polls
 * come due. setUp points the read settings at a local DecodeServer built with the appid
 * "test-app". Constant.OPEN_USB is a global flag that tests check as USB opens and closes, and
 * ReaderHolder.reader gives access to the reader the app is holding.
 */
package com.calnelia.boss_client_flutter

import android.app.Application
import android.content.Intent
import android.hardware.usb.UsbManager
import app.card.reader.ReaderHolder
import app.usb.receiver.UsbAttachReceiver
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.local.usb.UsbHidDevice
import com.vallerex.local.usb_dk.UsbHidDevicedk
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.nfc.ApduCard
import standin.nfc.Cards
import standin.nfc.MifareCard
import standin.nfc.SimulatedTag
import standin.server.DecodeServer
import standin.usb.UsbBoard
import standin.usb.UsbDk
import standin.usb.UsbReader
import standin.usb.UsbXzkj

@RunWith(RobolectricTestRunner::class)
class UsbReadersTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = DecodeServer(setOf("test-app"))
    /**
     * The first card's UIDs run from 0x30 to 0x37 and the second's from 0x40 to 0x47, since the
     * second starts at uidStart + 0x10.
     */
    private val idCards = twoIdCards(0x30)

    /**
     * This runs before every test, so each initReader call reads a read_config that carries this
     * test's server port.
     */
    @Before
    fun setUp() = pointReaderAt(app, server)

    @After
    fun tearDown() = server.close()

    /**
     * Each pair of hex digits becomes one byte, so "04A1" gives [0x04, 0xA1]. With an odd length,
     * the last digit is dropped.
     */
    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    /** Reads two ID cards and then the other cards on the reader of the type, plugged in and permitted. */
    private fun readOn(type: ReadCardType, device: UsbReader, vararg others: SimulatedTag): CardResults {
        // The reader is plugged in with permission granted. Init must then report ININ_OK and
        // leave USB open, and once readCardsInTurn has stopped and released the reader, USB must
        // be closed.
        plugIn(device)
        val (reader, code) = initReader(type)
        assertEquals(StatusCode.ININ_OK.code, code)
        assertTrue(Constant.OPEN_USB)
        return readCardsInTurn(reader, device::place, idCards, others.toList()).also { assertFalse(Constant.OPEN_USB) }
    }

    @Test
    fun boardReaderReadsIdCardsThroughTheDecodeServerAndTransitSocialSecurityAndIcCards() {
        val results = readOn(ReadCardType.USB, UsbBoard(), Cards.lct(hex("04A1B2C3"), "5100660512345678"),
            Cards.socialSecurity(hex("04D1E2F3"), hex("86860000000000000000000041"), "44010000000000000000000000000001",
                "3", "2.00", "20200101", "20300101", "A12345678"),
            Cards.ic(hex("04112233")))
        // The expected order matches the order the cards are placed in. distinct() allows a card
        // that stays on the board to be reported more than once.
        assertEquals(listOf("5100660512345678" to StatusCode.CARD_LCT_OLD.code,
            "86860000000000000000000041" to StatusCode.CARD_SB.code, "04112233" to StatusCode.CARD_IC.code), results.others.distinct())
    }

    @Test
    fun apduReaderReadsIdCardsAndLeavesOtherCardsToTheApp() {
        val results = readOn(ReadCardType.USB_APDU, UsbBoard(), Cards.ic(hex("04556677")))
        // With USB_APDU, the IC card is reported only through onAPDUFindCardSuccess, recorded with
        // type -1. It must appear exactly once.
        assertEquals(listOf("12020404556677" to -1), results.others)
    }

    @Test
    fun xzkjReaderReadsIdCards() {
        readOn(ReadCardType.USB_XZKJ, UsbXzkj())
    }

    @Test
    fun dkReaderReadsIdCardsIcAndSocialSecurityCards() {
        val results = readOn(ReadCardType.USB_DK, UsbDk(), Cards.ic(hex("04889900")),
            Cards.socialSecurity(hex("04D1E2F3"), hex("86860000000000000000000042"), "44010000000000000000000000000001",
                "3", "2.00", "20200101", "20300101", "A12345678"))
        // With no distinct() here, each card must be reported exactly once, in the order it was
        // placed.
        assertEquals(listOf("04889900" to StatusCode.CARD_IC.code, "86860000000000000000000042" to StatusCode.CARD_SB.code), results.others)
    }

    @Test
    fun dkReaderRetryThatCannotResetReportsTheFailureOnce() {
        plugIn(UsbDk())
        val (reader, _) = initReader(ReadCardType.USB_DK)
        val results = CardResults()
        reader.readCardStart(null, results)
        // The reader is cast to reach its executor and onRetry.
        val dk = ReaderHolder.reader as app.card.reader.BaseCardReader
        // The reset's work is refused.
        dk.executor.shutdown()
        dk.onRetry()
        runInRealTime { results.states.isNotEmpty() }
        // Exactly one READCARD_FAILE state is allowed, and its message must be the UNKONW_ERROR
        // code as a string.
        assertEquals(listOf(StatusCode.READCARD_FAILE.code to "${StatusCode.UNKONW_ERROR.code}"), results.states.filter { it.first == StatusCode.READCARD_FAILE.code })
        reader.readCardReleaseDestory()
    }

    @Test
    fun boardReaderReadsWritesAndRekeysM1CardsPlacedRightAfterAReadSession() {
        val board = UsbBoard()
        plugIn(board)
        val (reader, _) = initReader(ReadCardType.USB)
        val results = CardResults()
        reader.readCardStart(null, results)
        // This uses UIDs from 0x70, apart from the class's cards at 0x30.
        board.place(twoIdCards(0x70)[0])
        runInRealTime { results.idCards.isNotEmpty() }
        reader.readCardStop()
        Thread.sleep(300)
        // As when the running task opens auto scan again after the stop: the card placed is reported, unread.
        board.finding(true)
        val card = MifareCard(hex("5A6B7C8D"))
        board.place(card)
        // The M1 jobs go to the reader the app holds, which is non-null after init.
        checkM1Jobs(ReaderHolder.reader!!, card)
        reader.readCardReleaseDestory()
    }

    @Test
    fun passportReaderReadsChipsInARowThroughTheDecodeServer() {
        val board = UsbBoard()
        plugIn(board)
        val (reader, _) = initReader(ReadCardType.USB_PASSPORT)
        // For n = 0, 1 and 2, the chips' UIDs end in 03, 04 and 05. Because release is false, the
        // same reader carries on to the next read.
        repeat(3) { readPassportOn(reader, board::place, it, release = false) }
        // Started again while it polls, the search starts anew; the last start reads the chip placed then.
        val results = CardResults()
        repeat(2) { n ->
            reader.readPassportStart(null, "E12345678", "900315", "300101", results)
            // After the first start, the count of FIND_CARD_START states must reach 1, and after
            // the second start it must reach 2.
            runInRealTime { results.states.count { it.first == StatusCode.FIND_CARD_START.code } > n }
        }
        readPassportOn(reader, { chip -> Thread.sleep(500); board.place(chip) }, 3, release = false)
        // The same chip at once is a repeat; placed again, it is read by the search after the pause.
        readPassportOn(reader, { chip -> board.place(chip); Thread.sleep(500); board.place(chip) }, 2)
    }

    @Test
    fun attachOpensOnlyPermittedReadersAndDetachReleasesTheReader() {
        val board = UsbBoard()
        // onReceive is called directly on the test thread, with the board's device and the
        // permission extra.
        fun broadcast(action: String, granted: Boolean = false) = UsbAttachReceiver().onReceive(app,
            Intent(action).putExtra(UsbManager.EXTRA_DEVICE, board.device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
        plugIn(board, granted = false)
        val (reader, code) = initReader(ReadCardType.USB)
        // Without USB permission, init fails.
        assertEquals(StatusCode.ININ_FAILE.code, code)
        broadcast(UsbAttachReceiver().permissionAction, granted = false)
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        // The pause gives any work started by the broadcasts time to run before the flag is
        // checked.
        Thread.sleep(300)
        assertFalse(Constant.OPEN_USB)

        plugIn(board, granted = true)
        broadcast(UsbAttachReceiver().permissionAction, granted = true)
        // When permission is granted, onReceive opens USB before it returns.
        assertTrue(Constant.OPEN_USB)
        val results = CardResults()
        reader.readCardStart(null, results)
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED)
        // Detaching closes USB, clears the connection, and reports no successful read.
        assertFalse(Constant.OPEN_USB)
        assertNull(UsbHidDevice.instance.connection)
        assertTrue(results.states.none { it.first == StatusCode.READCARD_SUCCESS.code })

        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        // Re-attaching with permission still granted opens USB again, though not at once, so the
        // test waits in real time.
        runInRealTime { Constant.OPEN_USB }
        reader.readCardReleaseDestory()
    }

    @Test
    fun dkAnswersOverSeveralFramesAreJoined() {
        val dk = UsbDk()
        // The card answers the first command with 128 counting bytes plus SW_OK, and the second
        // with a status word that is not OK.
        dk.place(ApduCard(hex("04010203"), intArrayOf(SimulatedTag.NFC_A, SimulatedTag.ISO_DEP), arrayOf(null, null),
            mapOf("00B0000080" to ByteArray(128) { it.toByte() } + SimulatedTag.SW_OK, "00B0000001" to hex("6A82"))))
        plugIn(dk)
        val device = UsbHidDevicedk.getInstance()
        // The channel is opened after the card was placed and the device plugged in.
        device.getChannle(app)
        device.usbWriteDKAPDUMsg(hex("00B0000080"))
        val (type, data) = device.usbReadDKMsg(64)
        assertEquals(0x70.toByte(), type)
        // The 128-byte answer comes back whole, with its type byte 0x70.
        assertArrayEquals(ByteArray(128) { it.toByte() }, data)
        device.usbWriteDKAPDUMsg(hex("00B0000001"))
        assertNull(device.usbReadDKMsg(64).second)
        device.closeUsb()
        // OPEN_USB is static and shared, so it is reset here to start later tests with USB closed.
        Constant.OPEN_USB = false
    }
}
