/*
 * Checks passport reads from an NFC chip and from camera OCR, using the app's read settings with
 * the reader type replaced. The read helper builds a reader of the given type and asserts ININ_OK
 * on init. It starts a passport read with the tap intent, the document number and the birth and
 * expiry dates, and waits under a limit of 25000 until a passport or a failure message arrives. It
 * then releases the reader and returns both values, so tests can check success and failure the
 * same way.
 */
package com.calnelia.boss_client_flutter

import android.app.Application
import cn.mtjsoft.ocr_android.ScanningManager
import com.vallerex.bean.EPassportData
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import net.sf.scuba.data.Gender
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.nfc.PassportChip
import standin.server.DecodeServer

@RunWith(RobolectricTestRunner::class)
class PassportReadTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = DecodeServer(setOf("test-app"))
    /**
     * Each MRZ record serves both as the chip contents and as the source of the document number
     * and dates the read is given.
     */
    private val wang = PassportChip.mrz("E12345678", "WANG", "XIAO MING", "CHN", "900315", Gender.MALE, "300101")
    private val li = PassportChip.mrz("EA7654321", "LI", "HUA", "CHN", "851201", Gender.FEMALE, "280630")

    @Before
    fun setUp() = pointReaderAt(app, server)

    @After
    fun tearDown() = server.close()

    /** Reads with the app's settings and the given reader type; the passport, or the last state. */
    private fun read(type: ReadCardType, tap: android.content.Intent?, doc: String, dob: String, doe: String): Pair<EPassportData?, String?> {
        val reader = ReadCardManagerUtil.init.readSettingBuilder.buildReadCardType(type).buildCreate()
        reader.readCardInit(object : InitListener { override fun onResponse(code: Int, msg: String) = assertEquals(StatusCode.ININ_OK.code, code) })
        var data: EPassportData? = null
        var failed: String? = null
        reader.readPassportStart(tap, doc, dob, doe, object : ReadCardListener {
            override fun onReadPassportSuccess(passport: EPassportData) { data = passport }
            // Only the failure state is kept, together with its message; every other state is
            // ignored.
            override fun onReadCardState(status: Int, msg: String?) { if (status == StatusCode.READCARD_FAILE.code) failed = msg }
        })
        idleUntil(25000) { data != null || failed != null }
        // The reader is released after every read, whether it succeeded or failed, before the
        // result is returned.
        reader.readCardReleaseDestory()
        return data to failed
    }

    @Test
    fun nfcPassportChipsAreReadThroughTheDecodeServer() {
        nfcOn(app)
        for ((n, mrz) in listOf(wang, li).withIndex()) {
            // The loop index goes into the last UID byte, so each chip is a distinct tag.
            val chip = PassportChip(byteArrayOf(8, 1, 2, n.toByte()), mrz)
            val (data, _) = read(ReadCardType.NFC_PASSPORT, chip.tapIntent(), mrz.documentNumber, mrz.dateOfBirth, mrz.dateOfExpiry)
            assertEquals(mrz.documentNumber, data!!.documentNumber)
            assertEquals(mrz.primaryIdentifier, data.primaryIdentifier)
            assertEquals(mrz.dateOfExpiry, data.dateOfExpiry)
        }
        // The birth date is 900316 instead of the chip's 900315, so the read must fail, give no
        // passport and report a message starting with 读卡失败.
        val (none, failed) = read(ReadCardType.NFC_PASSPORT, PassportChip(byteArrayOf(9, 9, 9, 9), wang).tapIntent(),
            wang.documentNumber, "900316", wang.dateOfExpiry)
        assertEquals(null, none)
        assertEquals(true, failed?.startsWith("读卡失败"))
    }

    @Test
    fun cameraOcrReadsTheMrzOfThePicture() {
        // The OCR result is set directly as camera picture text: a header line followed by the MRZ
        // text of the second record.
        ScanningManager.getInstance().cameraPicture = "PEOPLE'S REPUBLIC OF CHINA\n" + li.toString()
        // OCR reads pass no intent and empty document number and dates; the data comes only from
        // the picture.
        val (data, _) = read(ReadCardType.OCR_PASSPORT, null, "", "", "")
        assertEquals(listOf("EA7654321", "LI", "851201", "FEMALE"), listOf(data!!.documentNumber, data.primaryIdentifier, data.dateOfBirth, data.gender))
        ScanningManager.getInstance().cameraPicture = "a page without any machine readable zone"
        // Text without a machine readable zone gives no passport, and 识别失败 is the message of the
        // failure state.
        assertEquals(null to "识别失败", read(ReadCardType.OCR_PASSPORT, null, "", "", ""))
    }
}
