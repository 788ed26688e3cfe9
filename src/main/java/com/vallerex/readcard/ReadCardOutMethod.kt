/*
 * Turns a ReadSettingBuilder into a working reader. readCardInit copies the settings into
 * Constant, SpManager and LogUtils, releases any earlier reader, creates the one for the builder's
 * ReadCardType and publishes it in ReaderHolder. Until a reader exists, the read calls only report
 * "not initialised" to their listener. readCardReleaseDestory tears the reader down and clears
 * ReaderHolder only if it still holds this instance's reader. Serial types get the device path and
 * baud rate at init; the others get ip and port.
 */
package com.vallerex.readcard

import android.content.Intent
import app.card.reader.CardReader
import app.card.reader.ReaderHolder
import app.card.reader.nfc.NfcCardReader
import app.card.sam.Sam202UsbCardReader
import app.card.task.UsbDkReadCard
import app.readcard.session.ReadCardSession
import app.readcard.usb.UsbXzkjReadCard
import app.reader.blezg.passport.BleZgPassportReader
import app.reader.usb.apdu.UsbApduReader
import app.reader.usb.apdu.UsbReadCardDriver
import app.serialport.readcard.SerialPortCardReader
import card.reader.samserial.SamSerialCardReader
import card.reader.samserial.SerialIdCardReader
import app.ocr.passport.OcrPassportManager
import app.sdk.reader.nfc.passport.NfcPassportManager
import com.vallerex.autograde.CshtMqttService
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.utils.LogUtils
import java.io.File
import java.lang.ref.WeakReference
import reader.sam.SamCardReader
import usb.passport.readcard.ReadCardUsbPassport

/**
 * The app's handle on a reader: it makes the reader for the chosen ReadCardType with the
 * builder's settings, and starts, stops and releases it.
 */
class ReadCardOutMethod internal constructor(private val builder: ReadSettingBuilder) {
    /**
     * When the builder comes from ReadCardManager, this is the application context.
     */
    private val context = builder.context
    /**
     * Null before readCardInit, after readCardReleaseDestory, and when the type has no reader.
     */
    private var reader: CardReader? = null

    fun readCardInit(listener: InitListener) {
        // Settings are copied before the reader is created, so the new reader sees them from its
        // first call.
        applySettings()
        if (Constant.isMqtt) context.startService(Intent(context, CshtMqttService::class.java))
        // A repeated init releases the reader that this instance made before.
        reader?.readCardReleaseDestory()
        val created = createReader(builder.readCardType)
        reader = created
        // Published even when null, so an unsupported type also clears what ReaderHolder held.
        ReaderHolder.reader = created
        // A WeakReference, so ReaderHolder does not keep the context from being collected.
        ReaderHolder.contextWeakReference = WeakReference(context)
        if (created == null) {
            listener.onResponse(StatusCode.ININ_FAILE.code, "不支持的读卡类型：${builder.readCardType}")
            return
        }
        // E.g. SAM_SERIALPORT goes through initReader with File(devicePath) and baudRate, while
        // USB or NFC goes through initReaderWithIp with no serial settings.
        if (builder.readCardType in SERIAL_TYPES) {
            created.initReader(context, builder.appid, File(builder.devicePath), builder.baudRate, builder.ip, builder.port, listener)
        } else {
            created.initReaderWithIp(context, builder.appid, builder.ip, builder.port, listener)
        }
    }

    /** Reads the card in the intent (an NFC tap), or starts looking for cards when there is none. */
    fun readCardStart(intent: Intent?, listener: ReadCardListener) {
        val current = reader
        if (current == null) {
            listener.onReadCardState(StatusCode.READCARD_FAILE.code, "读卡器未初始化")
            return
        }
        if (intent != null) current.startReadCardWithIntent(context, intent, listener)
        else current.startCardDetect(context, listener)
    }

    /** Reads a passport with its MRZ access data: the chip in the intent (NFC) or on the reader, or the camera's scan. */
    fun readPassportStart(intent: Intent?, documentNumber: String, dateOfBirth: String, dateOfExpiry: String, listener: ReadCardListener) {
        val current = reader
        if (current == null) {
            listener.onReadCardState(StatusCode.READCARD_FAILE.code, "读卡器未初始化")
            return
        }
        // With no intent an empty Intent is passed, so the reader never receives null.
        current.startReadPassport(context, intent ?: Intent(), documentNumber, dateOfBirth, dateOfExpiry, listener)
    }

    fun readCardStop() {
        // Only stops reading; the reader stays set, so readCardStart can be called again without
        // another init.
        reader?.readCardStop()
    }

    fun readCardReleaseDestory() {
        reader?.readCardReleaseDestory()
        // Identity check: if another instance has since published its own reader, that one is left
        // in place.
        if (ReaderHolder.reader === reader) ReaderHolder.reader = null
        reader = null
    }

    /**
     * SERIALPORT_DK uses the CardReader class in app.card.task, not the app.card.reader type. Any
     * type not listed gives null, which readCardInit reports as unsupported.
     */
    private fun createReader(type: ReadCardType): CardReader? = when (type) {
        ReadCardType.NFC -> NfcCardReader()
        ReadCardType.NFC_PASSPORT -> NfcPassportManager()
        ReadCardType.OCR_PASSPORT -> OcrPassportManager()
        ReadCardType.SERIALPORT -> SerialPortCardReader()
        ReadCardType.SERIALPORT_DK -> app.card.task.CardReader()
        ReadCardType.SAM_SERIALPORT -> SamSerialCardReader()
        ReadCardType.SAM_SERIALPORT_L550 -> SerialIdCardReader()
        ReadCardType.SAM_SERIALPORT_Multid -> ReadCardSession()
        ReadCardType.USB -> UsbReadCardDriver()
        ReadCardType.USB_APDU -> UsbApduReader()
        ReadCardType.USB_XZKJ -> UsbXzkjReadCard()
        ReadCardType.USB_DK -> UsbDkReadCard()
        ReadCardType.USB_PASSPORT -> ReadCardUsbPassport()
        ReadCardType.SAM_USB -> SamCardReader()
        ReadCardType.SAM_202_USB -> Sam202UsbCardReader()
        ReadCardType.BLE_ZG_BJ -> BleZgPassportReader()
        else -> null
    }

    companion object {
        /** Readers behind a serial port: initialised with the device path and baud rate. */
        private val SERIAL_TYPES = setOf(ReadCardType.SERIALPORT, ReadCardType.SERIALPORT_DK, ReadCardType.SAM_SERIALPORT,
            ReadCardType.SAM_SERIALPORT_L550, ReadCardType.SAM_SERIALPORT_Multid)
    }

    /**
     * These are class-level values shared by every reader, so the latest init's settings apply to
     * all of them.
     */
    private fun applySettings() {
        Constant.STANDBY_IP = builder.standbyIp
        Constant.STANDBY_PORT = builder.standbyPort
        Constant.decodeImageType = builder.decodeImageType
        Constant.isAsyn = builder.asynApiResult
        Constant.isOpenLocalCache = builder.openLocalCache
        Constant.resultRepeatIdCard = builder.resultRepeatIdCard
        Constant.isNeedIdCardPhoto = builder.needIdCardPhoto
        Constant.isPassportPhoto = builder.needPassportPhoto
        Constant.isNeedMoveCard = builder.needMoveCard
        Constant.delIdCardPhotoWhiteBg = builder.delIdCardPhotoWhiteBg
        Constant.enableCardScanTypes = builder.enableCardScanTypes
        Constant.samCode = builder.samCode
        SpManager.appkey = builder.appkey
        // openLog goes to SpManager here and also to LogUtils below.
        SpManager.isLogSaveFile = builder.openLog
        // An empty logPath keeps whatever log path LogUtils already had.
        if (builder.logPath.isNotEmpty()) LogUtils.setLogPath(builder.logPath)
        LogUtils.isLogToFile(builder.openLog, context)
    }
}
