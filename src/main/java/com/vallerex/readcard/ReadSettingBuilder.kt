/*
 * Collects reader settings through chained calls, each of which sets one or two fields and returns
 * this same builder. The fields can be read anywhere but set only through those calls, and no
 * value is checked here. buildCreate hands the builder itself to ReadCardOutMethod, which reads
 * the fields only in readCardInit. So changes made after buildCreate but before that init still
 * take effect.
 */
package com.vallerex.readcard

import android.content.Context
import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.ReadCardType

/**
 * The settings of a reader, chained; buildCreate makes the reader's entry from them.
 */
class ReadSettingBuilder internal constructor(val context: Context) {
    var openSound = true
        private set
    var openLog = false
        private set
    var logPath = ""
        private set
    var appid = ""
        private set
    var appkey = ""
        private set
    var appsecret = ""
        private set
    /**
     * Left empty and 0 if buildIpAndPort is never called, and passed on to non-serial readers as
     * they are.
     */
    var ip = ""
        private set
    var port = 0
        private set
    var standbyIp = ""
        private set
    var standbyPort = 0
        private set
    /**
     * Read by ReadCardOutMethod only for the serial reader types.
     */
    var devicePath = ""
        private set
    var baudRate = 0
        private set
    /**
     * NFC unless buildReadCardType chooses another type.
     */
    var readCardType = ReadCardType.NFC
        private set
    var resultRepeatIdCard = false
        private set
    var decodeImageType = DecodeImageType.LOCAL_DECODE
        private set
    /**
     * Empty until buildEnableCardScanType is called.
     */
    var enableCardScanTypes: Set<EnableCardScanType> = emptySet()
        private set
    var openLocalCache = false
        private set
    var needIdCardPhoto = false
        private set
    var needPassportPhoto = true
        private set
    var needMoveCard = true
        private set
    var asynApiResult = false
        private set
    var delIdCardPhotoWhiteBg = false
        private set
    var reBootGatTime = 0L
        private set
    /**
     * Empty until buildSAMCode; the array passed in is stored itself, so later changes to it show
     * here.
     */
    var samCode: ByteArray = ByteArray(0)
        private set

    fun buildOpenSound(open: Boolean) = apply { openSound = open }

    /**
     * Both values are set together; applySettings skips an empty path but still applies open.
     */
    fun buildOpenLog(open: Boolean, path: String) = apply { openLog = open; logPath = path }

    fun buildAppId(appid: String, appkey: String, appsecret: String) = apply {
        this.appid = appid; this.appkey = appkey; this.appsecret = appsecret
    }

    fun buildIpAndPort(ip: String, port: Int) = apply { this.ip = ip; this.port = port }

    fun buildStandbyIpAndPort(ip: String, port: Int) = apply { standbyIp = ip; standbyPort = port }

    fun buildSerialPort(devicePath: String, baudRate: Int) = apply { this.devicePath = devicePath; this.baudRate = baudRate }

    fun buildReadCardType(type: ReadCardType) = apply { readCardType = type }

    fun buildResultRepeatIdCard(repeat: Boolean) = apply { resultRepeatIdCard = repeat }

    fun buildDecodeImageType(type: DecodeImageType) = apply { decodeImageType = type }

    /**
     * Each call replaces the whole set rather than adding to it, and repeated arguments count
     * once.
     */
    fun buildEnableCardScanType(vararg types: EnableCardScanType) = apply { enableCardScanTypes = types.toSet() }

    fun buildOpenLocalCache(open: Boolean) = apply { openLocalCache = open }

    fun buildNeedIdCardPhoto(need: Boolean) = apply { needIdCardPhoto = need }

    fun buildNeedPassportPhoto(need: Boolean) = apply { needPassportPhoto = need }

    fun buildIsNeedMoveCard(need: Boolean) = apply { needMoveCard = need }

    fun buildIsAsynApiResult(asyn: Boolean) = apply { asynApiResult = asyn }

    fun buildDelIdCardPhotoWhiteBg(del: Boolean) = apply { delIdCardPhotoWhiteBg = del }

    fun buildReBootGatTime(time: Long) = apply { reBootGatTime = time }

    /** The 16-byte code the SAM module asks for. */
    fun buildSAMCode(code: ByteArray) = apply { samCode = code }

    /**
     * Each call makes a new ReadCardOutMethod holding this same builder, so all of them see the
     * same settings.
     */
    fun buildCreate(): ReadCardOutMethod = ReadCardOutMethod(this)
}
