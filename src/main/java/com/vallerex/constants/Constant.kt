package com.vallerex.constants

import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.ReadCardType

/**
 * The reader SDK's global settings and state, as ReadSettingBuilder sets them and the readers
 * read them.
 */
object Constant {
    var READCARD_TYPE: ReadCardType = ReadCardType.NFC

    /** The decode server; an address that starts with http is reached over HTTP(S). */
    var SOCKETIP: String = ""
    var PORT: Int = 0
    var STANDBY_IP: String = ""
    var STANDBY_PORT: Int = 0

    var SNH: String = ""
    var hardwareNumber: String = ""
    var firmwareVersion: String = ""

    var decodeImageType: DecodeImageType = DecodeImageType.LOCAL_DECODE
    var isAsyn: Boolean = false
    var isOpenLocalCache: Boolean = false
    var isOneReadAllCardData: Boolean = false
    var resultRepeatIdCard: Boolean = false
    var isNeedIdCardPhoto: Boolean = false
    var isPassportPhoto: Boolean = true
    var isNeedMoveCard: Boolean = true
    var delIdCardPhotoWhiteBg: Boolean = false

    var OPEN_USB: Boolean = false
    var OPEN_SERIALPORT: Boolean = false
    /** The board beeps after a read. */
    var OPEN_VOICE: Boolean = false
    /** Cards counted since the last find (reset on each card). */
    var count: Long = 0
    /** The 16-byte code a SAM module asks for before it decodes. */
    var samCode: ByteArray = ByteArray(0)

    /** The camera the passport OCR scans with, and its display rotation. */
    var cameraId: Int = 0
    var displayOrientation: Int = 0

    /** The MQTT remote-control service runs while this is on. */
    var isMqtt: Boolean = false
    /** Where the remote-control service uploads the day's log file. */
    var uploadLogUrl: String = "http://files.example:8089/Visitor/webapi/file/uploadFile"

    var enableCardScanTypes: Set<EnableCardScanType> = emptySet()

    fun hasEnableCardScanType(type: EnableCardScanType): Boolean = enableCardScanTypes.contains(type)
}
