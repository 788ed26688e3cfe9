/*
 * Drives a card-reading module over USB: it polls for a card on one background thread, decodes
 * what it finds by card kind, and delivers results to a ReadCardListener on the main thread. A
 * 1001 message on mainHandler calls pollCard. pollCard submits a single task to executor, which
 * queries presence until it gets a nonzero kind or stopped is set. The task then hands off to the
 * ID-card, passport, IC or generic handling. Results and statuses return through mainHandler
 * messages 1002 to 1005 or posted runnables, so listener callbacks always run on the main looper.
 * stopped, pbocEnabled and readTask are shared by the main thread, the executor and
 * precheckFinger. After each poll, the task's finally block re-sends 1001 two seconds later unless
 * USB is closed, polling is stopped or passport mode is on.
 */
package card.reader.sam

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import app.card.reader.CardReader
import app.card.reader.ReaderHolder
import app.readcard.session.EPassportLogCallback
import app.sdk.reader.nfc.card.PassportReader
import reader.sam.ApduCommand
import com.vallerex.bean.EPassportData
import com.vallerex.bean.IdCardData
import com.vallerex.constants.Constant
import com.vallerex.constants.NFcCmd
import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.StatusCode
import com.vallerex.epassport.EPassportUtil
import com.vallerex.extentions.RxLifeScope
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.nfc.bank.PBOCUtil
import com.vallerex.local.sam.usb.SamUsbDevice
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.JsonUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import com.vallerex.utils.TurnsUtils
import net.sf.scuba.smartcards.sam.SAMCardService
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every device exchange goes through SamUsbDevice.getInit(). The initReader and start* overrides
 * only forward to CardReader.ReaderFacade. Polling and decoding act on this instance's fields, and
 * TransceiveApdu lets PBOCUtil send its bank-card APDUs through the same device.
 */
abstract class BaseCardReader : CardReader, PBOCUtil.TransceiveApdu {

    // ══════════════════════════════════════════
    // 运行时状态字段
    // ══════════════════════════════════════════

    @Volatile
    var readTask: Future<*>? = null

    /**
     * readCardStop sets this for good, and precheckFinger sets it for a while. pollCard checks it
     * before submitting, after each presence query and before re-arming, so setting it ends a
     * running poll after its current query and 100 ms sleep.
     */
    @Volatile
    var stopped = false

    /**
     * When true, queryCardPresence tries the passport authentication for modes 1 and 2, and
     * message 1002 delivers passportData instead of idCardData. pollCard also stops re-arming
     * itself.
     */
    @Volatile
    var pbocEnabled = false

    /**
     * Built with this reader as its TransceiveApdu, so every bank-card APDU goes through
     * transceive at the end of the class.
     */
    val pbocUtil: PBOCUtil = PBOCUtil(this)

    // ══════════════════════════════════════════
    // 读卡数据字段
    // ══════════════════════════════════════════

    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Holds the last passport read. readPassportTask reuses it as a cache when local caching is on
     * and all three key fields match, and clears it before any fresh read.
     */
    var passportData: EPassportData? = null
    /**
     * readSamInfo resets this and sets it when the module reports kind 0x10. readIdCardTask then
     * reads fingerprint cards with the alternative command instead of READ_CARD_FINGER.
     */
    var useAltFingerCmd = false
    /** The module checks a finger against the card's fingerprint itself (SAM kind 0x10). */
    var isInnerCheckSupported = false
    /**
     * Passed to onReadICCardSuccess together with cardType when message 1004 is handled.
     */
    var lastIcNumber: String = ""
    /**
     * Written by readIdCardTask on the executor thread and read by the 1002 handler on the main
     * thread. 1002 is sent only after this has been assigned.
     */
    var idCardData: IdCardData? = null

    /**
     * Remembers the move-card mode last pushed to the module. Because it starts true, the first
     * poll sends the mode only when Constant.isNeedMoveCard is false.
     */
    @Volatile
    var lastNeedMoveCard = true
    /**
     * In handleFoundCard, -1 means not yet identified. Each later decoder runs only while it is
     * still -1, and a match sets it to a StatusCode card code.
     */
    var cardType = 0

    /**
     * elapsedRealtime at the start of a read. It feeds the passport duration and is passed to
     * parseIdCard.
     */
    @Volatile
    var startTime: Long = 0L

    /**
     * Passport key fields. readPassportTask uses them both for the cache comparison and as
     * arguments to EPassportUtil.startReadTask.
     */
    var documentNumber: String = ""
    var dateOfBirth: String = ""
    var dateOfExpiry: String = ""

    /**
     * Receives every callback. All calls go through ?., so once readCardStop nulls it, results
     * that arrive later are dropped.
     */
    var listener: ReadCardListener? = null

    /**
     * Bound to the main looper, so each handled message runs on the UI thread whichever thread
     * sent it. 1001 starts a poll, 1002 delivers the stored ID card or passport, 1003 delivers an
     * IC number from the bundle, 1004 delivers lastIcNumber with cardType, and 1005 delivers the
     * code and text written by reportStatus.
     */
    val mainHandler: Handler = Handler(Looper.getMainLooper(), Handler.Callback { msg ->
        when (msg.what) {

            // 开始寻卡
            1001 -> pollCard()

            // ── 单独处理 idcard 和 passport ──
            1002 -> {
                // The choice between passport and ID card goes by pbocEnabled when the message is
                // handled, not by which task stored the data.
                if (pbocEnabled) {
                    // Copied into a local so the null check smart-casts; the field itself may be
                    // reassigned on the executor thread.
                    val passportData = passportData
                    if (passportData != null) {
                        LogUtils.i(
                            "STEPTIME",
                            "" + passportData.documentNumber + " ， 头像bitmap是否正常：" + (passportData.headBitmap != null) + "" + (SystemClock.elapsedRealtime() - startTime) + ""
                        )
                        listener?.onReadPassportSuccess(passportData)
                    }
                } else {
                    val idCardData = idCardData
                    if (idCardData != null) {
                        listener?.onReadIDCardSuccess(idCardData)
                        LogUtils.i(
                            "STEPTIME",
                            "" + TurnsUtils.getIDCardShort(idCardData.id) + " ， 头像bitmap是否正常：" + (idCardData.bitmap != null) + "" + idCardData.distime + ""
                        )
                        // Hands the same data and listener to ReadCardUtils.idCardPhoto after the
                        // success callback and the log line.
                        ReadCardUtils.idCardPhoto(idCardData, listener)
                    }
                }
            }

            // IC 卡号
            1003 -> {
                // getString returns null when the bundle has no icNumber key, and that null is
                // forwarded unchanged.
                val icNumber = msg.data.getString("icNumber")
                listener?.onReadICCardSuccess(icNumber, StatusCode.CARD_IC.code)
            }

            // 其他卡
            1004 -> {
                LogUtils.i("readcard", "" + lastIcNumber)
                listener?.onReadICCardSuccess(lastIcNumber, cardType)
            }

            // 读卡状态
            1005 -> {
                // These keys match those written by reportStatus.
                val code = msg.data.getInt("code")
                val str = msg.data.getString("str")
                listener?.onReadCardState(code, str)
            }
        }
        true
    })

    // ══════════════════════════════════════════
    // CardReader 接口实现
    // ══════════════════════════════════════════

    override fun initReader(
        context: Context,
        appid: String,
        device: File,
        mode: Int,
        ip: String,
        timeout: Int,
        initListener: InitListener,
    ) {
        // Only context, appid, device, ip and initListener reach the facade; mode and timeout are
        // not passed on.
        CardReader.ReaderFacade.initReader(context, appid, device, ip, initListener)
    }

    override fun startCardRead(context: Context, readCardListener: ReadCardListener) {
        CardReader.ReaderFacade.startCardDetect(context, readCardListener)
    }

    /**
     * Sends one wrapped command and reads up to 64 bytes with a 1000 ms timeout; the reply is
     * discarded.
     */
    fun setCardMoveMode(isMove: Boolean) {
        val cmd = if (isMove) ApduCommand.wrap(byteArrayOf())
        else ApduCommand.wrap(byteArrayOf())
        SamUsbDevice.getInit().sendAndReadSAM(cmd, 64, 1000)
    }

    override fun startReadPassport(
        context: Context,
        intent: Intent,
        documentNumberStr: String,
        dateOfBirthStr: String,
        dateOfExpiryStr: String,
        readCardListener: ReadCardListener
    ) {
        CardReader.ReaderFacade.startReadPassport(
            context,
            intent,
            documentNumberStr,
            dateOfBirthStr,
            dateOfExpiryStr,
            readCardListener
        )
    }

    override fun startReadCardWithIntent(
        context: Context,
        intent: Intent,
        readCardListener: ReadCardListener
    ) {
        CardReader.ReaderFacade.startReadCardWithIntent(
            context, intent, readCardListener
        )
    }

    // ══════════════════════════════════════════════════════════════
    //  轮询检卡
    // ══════════════════════════════════════════════════════════════

    /**
     * 轮询检测卡片，在 1001 消息中调用，后台线程轮询。
     */
    fun pollCard() {
        // No poll starts after a stop, with USB closed, or while an earlier task is still running.
        // A 1001 that arrives meanwhile is dropped, because the running task's finally block
        // re-arms the next poll.
        if (stopped || !Constant.OPEN_USB) return
        if (readTask != null && !readTask!!.isDone) return
        // The executor has a single thread, so presence queries and card reads submitted here
        // never overlap one another.
        readTask = executor.submit(Runnable {
            try {
                // Pushes the move-card mode only when Constant.isNeedMoveCard changed since the
                // previous poll.
                if (lastNeedMoveCard != Constant.isNeedMoveCard) {
                    lastNeedMoveCard = Constant.isNeedMoveCard
                    setCardMoveMode(Constant.isNeedMoveCard)
                }

                reportStatus(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)

                var result: Pair<Int, ByteArray> = Pair(0, ByteArray(0))

                // queryCardPresence catches its own exceptions and returns kind 0, so this loop
                // ends only on a nonzero kind or a stop. Each round takes the query time plus 100
                // ms.
                while (true) {
                    result = queryCardPresence()
                    Thread.sleep(100)

                    // 检测到卡或已停止时退出
                    if (result.first != 0 || stopped) {
                        break
                    }
                }

                // If polling was stopped during the loop, nothing is reported or decoded, and the
                // finally block does not re-arm because stopped is set.
                if (!stopped) {
                    LogUtils.i("readcard", "" + result.first)
                    reportStatus(
                        StatusCode.FIND_CARD_SUCCESS.code,
                        StatusCode.FIND_CARD_SUCCESS.msg + result.first.toString()
                    )

                    // 200 comes from the passport check in queryCardPresence. 1 is identified by
                    // handleFoundCard, 2 is tried as an ID card, 3 carries an IC number in its
                    // payload, and 4 is posted through CardPostRunnable. Any other nonzero kind is
                    // reported as found and then ignored.
                    when (result.first) {
                        200 -> readPassportTask(this)

                        1 -> handleFoundCard(result.second)

                        2 -> {
                            // 读取 UUID 成功则按身份证读取
                            val uuid = SamUsbDevice.getInit().sendAPDUWithReturn(NFcCmd.CMD_READ_UUID)
                            // Only a 10-byte reply ending in 90 00 starts the ID-card read. A null
                            // reply or any other reply passes the raw payload to
                            // onAPDUFindCardSuccess instead.
                            if (uuid != null && uuid.size == 10 && uuid[uuid.size - 2] == 0x90.toByte()
                                && uuid[uuid.size - 1] == 0.toByte()
                            ) {
                                readIdCardTask(this)
                            } else {
                                mainHandler.post { listener?.onAPDUFindCardSuccess(result.second) }
                            }
                        }

                        3 -> {
                            // In the payload, index 0 is the mode byte, index 1 the length, and
                            // the number follows from index 2. For example, payload 03 04 A1 B2 C3
                            // D4 gives length 4 and the hex of A1 B2 C3 D4. A payload shorter than
                            // the stated length throws, which is reported as a read failure.
                            val size = result.second[1].toInt() and 0xFF
                            val icNumber = BytesUtils.bytesToHexString(
                                result.second.copyOfRange(
                                    2,
                                    size + 2
                                )
                            )
                            sendSamHeartbeat()
                            mainHandler.post { listener?.onReadICCardSuccess(icNumber, StatusCode.CARD_IC.code) }
                        }

                        4 -> {
                            // cardType is reset to -1, then the runnable is posted with this
                            // reader and the raw payload.
                            cardType = -1
                            sendSamHeartbeat()
                            mainHandler.post(CardPostRunnable(this, result.second))
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception in the task becomes a read-failure status. This includes an index
                // error on a short reply, an interrupted sleep, and errors thrown by the ID-card
                // or passport tasks.
                reportStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
            } finally {
                // Re-arms polling 2 s later only while USB is open, polling is not stopped and
                // passport mode is off. In passport mode nothing here re-arms it.
                if (Constant.OPEN_USB && !stopped && !pbocEnabled) {
                    mainHandler.sendEmptyMessageDelayed(1001, 2000L)
                }
            }
        })
    }

    // ══════════════════════════════════════════════════════════════
    //  找到卡后的处理
    // ══════════════════════════════════════════════════════════════

    fun handleFoundCard(cardData: ByteArray) {
        // Enabled card types are tried in order: SB, then LCT, then bank. The first match reports,
        // sends a heartbeat, posts its result and returns.
        cardType = -1

        reportStatus(StatusCode.READCARD_START.code, "")
        startTime = SystemClock.elapsedRealtime()

        // CARD_SB 卡
        if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_SB)) {
            // Sends a fixed APDU; only a reply that PassportReader.isResponseOk accepts makes this
            // an SB card.
            if (PassportReader.isResponseOk(
                    SamUsbDevice.getInit().sendAPDUWithReturn(
                        BytesUtils.hexStringToBytes("00A404000F7378312E73682EC9E7BBE1B1A3D5CF"), 200
                    )
                )
            ) {
                try {
                    val i = 2
                    // The number is taken from the presence payload as for kind 3: the length is
                    // at index 1 and the bytes start at index 2.
                    val icNumber =
                        BytesUtils.bytesToHexString(cardData.copyOfRange(i, (cardData[i - 1].toInt() and 0xFF) + i))
                    cardType = StatusCode.CARD_SB.code

                    reportStatus(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                    mainHandler.post { listener?.onReadICCardSuccess(icNumber, cardType) }
                    sendSamHeartbeat()
                    return
                } catch (e: Exception) {
                    // A malformed payload reports failure and returns without trying the LCT or
                    // bank decoding.
                    reportStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                    return
                }
            }
        }

        // CARD_LCT 卡类型处理
        if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_LCT) && cardType == -1) {
            // The number is reply bytes 8 until 16, which is 16 hex characters, and characters 4
            // until 8 pick the subtype. For example, a number whose characters 4 to 7 are 6604
            // gives the student type, 6605 gives old, any other 66xx gives normal, and anything
            // else leaves cardType at -1.
            val apduReturn = SamUsbDevice.getInit().sendAPDUWithReturn(
                byteArrayOf(), 200
            )
            var icNumber: String? = null
            // A reply of 16 bytes or fewer, or none at all, leaves icNumber null and cardType at
            // -1.
            if (apduReturn != null && apduReturn.size > 16) {
                icNumber = BytesUtils.bytesToHexString(apduReturn.copyOfRange(8, 16))
                val subSequence: String = icNumber.subSequence(4, 8).toString()
                if (subSequence == "6604") {
                    cardType = StatusCode.CARD_LCT_STUDENT.code
                } else if (subSequence == "6605") {
                    cardType = StatusCode.CARD_LCT_OLD.code
                } else if (subSequence.startsWith("66")) {
                    cardType = StatusCode.CARD_LCT_NORMAL.code
                }
            }

            // A number with an unrecognised subtype falls through to the bank check.
            if (cardType != -1 && !icNumber.isNullOrEmpty()) {
                reportStatus(StatusCode.READCARD_SUCCESS.code, "其他类型卡类型，解码完成")
                sendSamHeartbeat()
                mainHandler.post { listener?.onReadICCardSuccess(icNumber, cardType) }
                return
            }
        }

        // 银行卡解码
        if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_BANK) && cardType == -1) {
            // A nonnegative result from pbocAppSelect marks a bank card. From here the method
            // returns either way, so the raw-data fallback at the end is not reached.
            if (pbocUtil.pbocAppSelect() >= 0) {
                cardType = StatusCode.CARD_BANK.code
                val bankInfo = pbocUtil.pbocCertificateNum()
                // Emptiness is recorded before transDetail is put into the map, since after that
                // put the map can no longer be empty.
                val hasCertificate = bankInfo.isNotEmpty()
                bankInfo["transDetail"] = pbocUtil.pbocGetTransDetail()

                var jsonCardInfo = ""
                try {
                    // If serialization fails, jsonCardInfo stays an empty string, and that string
                    // is what a successful read delivers.
                    jsonCardInfo = JsonUtils.gson.toJson(bankInfo)
                } catch (ex: Exception) {
                    LogUtils.e("JsonUtils", "" + ex.message)
                }

                if (hasCertificate) {
                    reportStatus(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                    sendSamHeartbeat()

                    // Copied into a val so the posted lambda captures exactly this string.
                    val info = jsonCardInfo
                    mainHandler.post { listener?.onReadICCardSuccess(info, cardType) }
                    return
                }
                // A bank application without certificate data reports failure and returns.
                reportStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                return
            }
        }

        // 未识别的卡，直接回调原始数据
        sendSamHeartbeat()
        // Reached only when no enabled type matched; the listener gets the raw presence payload.
        mainHandler.post { listener?.onAPDUFindCardSuccess(cardData) }
    }

    // ══════════════════════════════════════════════════════════════
    //  查询卡片状态
    // ══════════════════════════════════════════════════════════════

    fun queryCardPresence(): Pair<Int, ByteArray> {
        // Returns a kind and a payload. The kind is byte 10 of a reply with status 90, or 200
        // after a passport authentication. The payload is the reply from byte 10 up to, but
        // excluding, the last byte. Any exception or non-90 status yields kind 0 with an empty
        // payload, which pollCard treats as no card.
        try {
            SamUsbDevice.getInit().write(ApduCommand.cmdSearch, ApduCommand.cmdSearch.size)
            var valid: ByteArray
            var i = 0
            // Re-reads without re-sending while the reply is all zero or not OK. That is at most
            // three reads of 500 ms, and after the third read its reply is used as it is.
            do {
                valid = SamUsbDevice.getInit().readSAM(64, 500)
            } while ((BytesUtils.isByteArrayAllZero(valid) || !ApduCommand.isResponseOk(valid)) && ++i < 3)

            LogUtils.i("" + BytesUtils.bytesToHexString(valid))
            // Byte 9 holds the status. A reply too short for indexes 9 and 10 throws and ends as
            // kind 0.
            if (valid[9] == 0x90.toByte()) {
                val hasCardMode = valid[10].toInt() and 0xFF
                var canReadPassport = hasCardMode

                // 模式 1/2 且启用护照时，认证通过则按护照（200）处理
                if ((canReadPassport == 0x01 || canReadPassport == 0x02) && pbocEnabled) {
                    val authResult = SamUsbDevice.getInit().sendAPDUWithReturn(
                        ApduCommand.READ_CARD_DATA,
                        200
                    ) ?: ByteArray(2)
                    if (authResult[0] == 0x90.toByte() && authResult[1] == 0.toByte()) {
                        canReadPassport = 200
                    }
                }

                // For example, a 64-byte reply yields payload bytes 10 to 62, so payload[0] is the
                // mode byte and payload[1] the length used by kind 3.
                return Pair(canReadPassport, valid.copyOfRange(10, valid.size - 1))
            }
        } catch (e: Exception) {
            LogUtils.e("" + e.message)
        }
        return Pair(0, ByteArray(0))
    }

    // ══════════════════════════════════════════════════════════════
    //  读取 SAM 信息
    // ══════════════════════════════════════════════════════════════

    open fun readSamInfo(): String {
        // Sends GET_READER_STATUS up to three times until bytes 9 to 11 read 90 05 00. It then
        // acts on the kind in byte 12 and returns parseSamInfo of that reply. Otherwise, or on any
        // exception, it returns an empty string.
        try {
            // Cleared first, so a module that does not report kind 0x10 is read with
            // READ_CARD_FINGER.
            useAltFingerCmd = false
            var i = 0
            var response: ByteArray
            do {
                i++
                response = SamUsbDevice.getInit().sendAndReadSAM(ApduCommand.GET_READER_STATUS, 64, 500)
            } while ((response[9] != 0x90.toByte() || response[10] != 0x05.toByte() || response[11] != 0x00.toByte()) && i < 3)

            if (response[9] == 0x90.toByte() && response[10] == 0x05.toByte() && response[11] == 0x00.toByte()) {
                // 需要下发 SAM 密钥
                if (response[12] == 0x21.toByte() && Constant.samCode.isNotEmpty()) {
                    val keyCmd = ApduCommand.wrap(byteArrayOf(0x12, 0xFD.toByte()) + Constant.samCode)
                    val keyResult = SamUsbDevice.getInit().sendAndReadSAM(keyCmd, 64, 100)
                    LogUtils.i("", "sam key result = " + BytesUtils.bytesToHexString(keyResult))
                    val keyCmd2 = ApduCommand.wrap(Constant.samCode)
                    val keyResult2 = SamUsbDevice.getInit().sendAndReadSAM(keyCmd2, 64, 100)
                    LogUtils.i("", "sam key result2 = " + BytesUtils.bytesToHexString(keyResult2))
                }
                // Kind 0x10 switches fingerprint reads to the alternative command, marks inner
                // checking as supported, and sends two further commands whose replies are ignored.
                if (response[12] == 0x10.toByte()) {
                    useAltFingerCmd = true
                    isInnerCheckSupported = true
                    val cmd = ApduCommand.wrap(byteArrayOf())
                    SamUsbDevice.getInit().sendAndReadSAM(cmd, 64, 100)
                    val cmd2 = ApduCommand.wrap(byteArrayOf())
                    SamUsbDevice.getInit().sendAndReadSAM(cmd2, 64, 100)
                }
                return ApduCommand.parseSamInfo(response)
            }
        } catch (e: Exception) {
        }
        return ""
    }

    // ══════════════════════════════════════════════════════════════
    //  读取身份证任务
    // ══════════════════════════════════════════════════════════════

    fun readIdCardTask(reader: BaseCardReader) {
        // Reads an ID card in three steps (find, select, read), each judged by status byte 9. The
        // failure suffixes 01 to 04 tell which step failed.
        reader.reportStatus(StatusCode.READCARD_START.code, "")
        reader.startTime = SystemClock.elapsedRealtime()

        // 寻卡（最多6次）
        var i = 0
        var valid: ByteArray
        do {
            // Allows six find attempts, i from 0 to 5, and reports failure 01 on the seventh pass.
            // A found card is signalled by status 0x9F, not 0x90.
            if (i > 5) {
                reader.reportStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg + "01")
                return
            }
            valid =
                SamUsbDevice.getInit().sendAndReadSAM(ApduCommand.FIND_CARD, 64, 200)
            i++
        } while (valid.size < 10 || valid[9] != 0x9F.toByte())

        // 选卡（最多4次）
        i = 0
        // Allows up to four select attempts, i from 0 to 3; failure 02 is reported after the loop
        // only if all four fail.
        while (i <= 3) {
            valid =
                SamUsbDevice.getInit().sendAndReadSAM(ApduCommand.SELECT_CARD, 64, 200)
            i++
            if (valid.size >= 10 && valid[9] == 0x90.toByte()) {
                // 读取身份证信息
                reader.startTime = SystemClock.elapsedRealtime()

                // Unless the decode type includes fingerprints, plain READ_CARD is used. Otherwise
                // the module kind chooses between the alternative and the standard fingerprint
                // command.
                val cmdWithFinger =
                    if (Constant.decodeImageType != DecodeImageType.LOCAL_DECODE_FINGER && Constant.decodeImageType != DecodeImageType.SERVER_DECODE_FINGER) {
                        ApduCommand.READ_CARD
                    } else if (reader.useAltFingerCmd) {
                        ApduCommand.wrap(byteArrayOf())
                    } else {
                        ApduCommand.READ_CARD_FINGER
                    }
                // The buffer and timeout here are larger than the 64-byte, 200 ms status exchanges
                // used elsewhere.
                val cardInfo = SamUsbDevice.getInit()
                    .sendAndReadSAM(cmdWithFinger, 4096, 2000)

                if (cardInfo.size < 10 || cardInfo[9] != 0x90.toByte()) {
                    reader.reportStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg + "03")
                    return
                }

                // parseIdCard receives startTime as reset just before the read command, so find
                // and select time is excluded.
                reader.idCardData = ApduCommand.parseIdCard(cardInfo, reader.startTime)

                if (reader.idCardData == null) {
                    reader.reportStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg + "04")
                    return
                }

                reader.reportStatus(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)

                // The fingerprint is encoded on the worker before 1002 is sent, so the listener
                // receives the data already filled in.
                reader.idCardData?.let {
                    if (it.fingerPrint.isNotEmpty()) {
                        it.fingerPrintData = ApduCommand.encodeFingerprint(
                            it.fingerPrint
                        )
                    }
                }

                // 1002 delivers idCardData only if pbocEnabled is false when the message is
                // handled.
                reader.mainHandler.sendEmptyMessage(1002)
                reader.sendSamHeartbeat()
                return
            }
        }

        reader.reportStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg + "02")
    }

    // ══════════════════════════════════════════════════════════════
    //  读取护照任务
    // ══════════════════════════════════════════════════════════════

    fun readPassportTask(reader: BaseCardReader) {
        // Uses documentNumber, dateOfBirth and dateOfExpiry as the keys. The read is started
        // through EPassportUtil, and its result goes to PassportReadCallback.
        reader.reportStatus(StatusCode.READCARD_START.code, "")
        reader.startTime = SystemClock.elapsedRealtime()

        LogUtils.d("readPassportData", "开始读取护照数据")
        if (Constant.isOpenLocalCache) {
            // 与上次读取的护照相同时直接返回缓存
            if (reader.passportData?.documentNumber == reader.documentNumber && reader.passportData?.dateOfBirth == reader.dateOfBirth && reader.passportData?.dateOfExpiry == reader.dateOfExpiry) {
                reader.passportData?.duration =
                    SystemClock.elapsedRealtime() - reader.startTime
                reader.reportStatus(
                    StatusCode.READCARD_SUCCESS.code,
                    StatusCode.READCARD_SUCCESS.msg
                )
                reader.mainHandler.sendEmptyMessage(1002)
                return
            }
        }

        // Cleared before a fresh read, so a 1002 handled before the new result arrives delivers
        // nothing.
        reader.passportData = null
        val instance = SAMCardService(AppContextHolder.context)
        EPassportUtil.logCallback = EPassportLogCallback()
        // The !! throws if ReaderHolder's weak reference has been cleared, and pollCard then
        // reports a read failure.
        EPassportUtil.startReadTask(
            ReaderHolder.contextWeakReference.get()!!,
            instance,
            reader.documentNumber,
            reader.dateOfBirth,
            reader.dateOfExpiry,
            Constant.isPassportPhoto,
            1024, PassportReadCallback(reader)
        )
    }

    // ══════════════════════════════════════════════════════════════
    //  SAM 心跳
    // ══════════════════════════════════════════════════════════════

    fun sendSamHeartbeat() {
        // Sends one wrapped command with a 50 ms timeout and ignores the reply; with USB closed it
        // does nothing. It is called after each successful decode.
        if (Constant.OPEN_USB) {
            val cmd = ApduCommand.wrap(byteArrayOf())
            SamUsbDevice.getInit().sendAndReadSAM(cmd, 64, 50)
        }
    }

    // ══════════════════════════════════════════════════════════════
    //  消息处理
    // ══════════════════════════════════════════════════════════════

    fun reportStatus(code: Int, msg: String) {
        // Callable from any thread. Statuses reach the listener through 1005 in the order they
        // were sent.
        LogUtils.i("readcard", "" + msg)
        val message = mainHandler.obtainMessage()
        message.what = 1005
        val bundle = Bundle()
        bundle.putInt("code", code)
        bundle.putString("str", msg)
        message.data = bundle
        mainHandler.sendMessage(message)
    }

    // ══────────────────────
    // 接口方法
    // ══════════════════════

    override fun sendApduWithIntent(
        byteArray: ByteArray,
        readCardListener: ReadCardListener,
        intent: Intent?
    ) {
        // Replaces the listener used by every later callback, including results from polling.
        this.listener = readCardListener

        // On error, two statuses are reported: the M1 error with the exception message, then a
        // read failure.
        RxLifeScope().launch(
            SamWriteCardFlow(this, byteArray),
            onError = { e ->
                reportStatus(StatusCode.M1_ERROR.code, StatusCode.M1_ERROR.msg + e.message)
                reportStatus(StatusCode.READCARD_FAILE.code, "" + e.message)
            },
        )
    }

    override fun sendApduAsync(
        byteArray: ByteArray,
        readCardListener: ReadCardListener,
        intent: Intent?
    ) {
        // Same listener handling and error reporting as sendApduWithIntent, but runs
        // SamReadSocketFlow, which also receives the listener.
        this.listener = readCardListener

        RxLifeScope().launch(
            SamReadSocketFlow(this, byteArray, readCardListener),
            onError = { e ->
                reportStatus(StatusCode.M1_ERROR.code, StatusCode.M1_ERROR.msg + e.message)
                reportStatus(StatusCode.READCARD_FAILE.code, "" + e.message)
            },
        )
    }

    override fun sendApduRaw(
        byteArray: ByteArray,
        readCardListener: ReadCardListener,
        intent: Intent?
    ) {
        // Same listener handling and error reporting as sendApduWithIntent, but runs
        // SamChangePasswordFlow.
        this.listener = readCardListener
        RxLifeScope().launch(
            SamChangePasswordFlow(this, byteArray),
            onError = { e ->
                reportStatus(StatusCode.M1_ERROR.code, StatusCode.M1_ERROR.msg + e.message)
                reportStatus(StatusCode.READCARD_FAILE.code, "" + e.message)
            },
        )
    }

    override fun sendAPDUWithReturn(apdu: ByteArray, outTime: Int): ByteArray? {
        // With USB closed, returns null without touching the device.
        return if (Constant.OPEN_USB) SamUsbDevice.getInit().sendAPDUWithReturn(
            apdu,
            outTime
        ) else null
    }

    fun authM1Card(keyData: ByteArray): Boolean {
        // Searches for a card and, when the search reports kind 4, sends the wrapped key; it
        // returns true only on status 90. Each failure path reports its own statuses and ends with
        // READCARD_FAILE.
        try {
            if (!Constant.OPEN_USB) {
                reportStatus(
                    StatusCode.M1_PSW_FAIL.code,
                    StatusCode.USB_NOINTERFACE_CODE.msg
                )
                return false
            }

            // Move-card mode is turned off for the authentication and restored in finally.
            if (Constant.isNeedMoveCard) setCardMoveMode(false)
            val found = SamUsbDevice.getInit().sendAndReadSAM(ApduCommand.cmdSearch, 64, 100)
            LogUtils.i("" + BytesUtils.bytesToHexString(found))

            // For example, a reply with byte 9 equal to 90 and byte 10 equal to 04 continues. A
            // reply of any other kind reports a find failure, and a reply too short to index
            // throws into the catch.
            if (found[9] == 0x90.toByte() && (found[10].toInt() and 0xFF) == 4) {
                reportStatus(
                    StatusCode.FIND_CARD_SUCCESS.code,
                    StatusCode.FIND_CARD_SUCCESS.msg
                )
                val authCmd = ApduCommand.wrap(keyData)
                val authResult =
                    SamUsbDevice.getInit().sendAndReadSAM(authCmd, 64, 200)

                // Replies shorter than 10 bytes count as an authentication failure rather than
                // throwing.
                if (authResult.size >= 10 && authResult[9] == 0x90.toByte()) return true

                reportStatus(
                    StatusCode.M1_PSW_FAIL.code,
                    StatusCode.M1_PSW_FAIL.msg
                )
                reportStatus(StatusCode.READCARD_FAILE.code, "")
                return false
            }

            reportStatus(
                StatusCode.FIND_CARD_FAIL.code,
                StatusCode.FIND_CARD_FAIL.msg
            )
            reportStatus(
                StatusCode.M1_PSW_FAIL.code,
                StatusCode.M1_PSW_FAIL.msg
            )
            reportStatus(StatusCode.READCARD_FAILE.code, StatusCode.FIND_CARD_FAIL.msg)
            return false
        } catch (e: Exception) {
            reportStatus(
                StatusCode.M1_ERROR.code,
                StatusCode.M1_ERROR.msg + e.message
            )
            reportStatus(StatusCode.READCARD_FAILE.code, "")
            return false
        } finally {
            if (Constant.isNeedMoveCard) setCardMoveMode(Constant.isNeedMoveCard)
        }
    }

    /**
     * Asks the module to check the finger on its sensor against the card's finger fp; its answer,
     * or null. The module answers one command at a time, so polling pauses for the check.
     */
    suspend fun precheckFinger(fp: Byte, outTime: Long): FingerCheck? = withContext(Dispatchers.IO) {
        // Records whether polling was active, then sets stopped so a running poll ends after its
        // current query. readTask.get waits for that task, so the finger command does not
        // interleave with polling on the device.
        val polling = !stopped
        stopped = true
        try {
            readTask?.get()
            // The timeout is sent in whole seconds, clamped to 1 to 255 to fit one byte. For
            // example, 30000 ms sends 30, 500 ms sends 1 and 600000 ms sends 255. The read waits
            // outTime plus 1000 ms.
            val seconds = (outTime / 1000).coerceIn(1, 255).toInt()
            SamUsbDevice.getInit().sendAndReadSAM(ApduCommand.wrap(byteArrayOf(0x40, fp, seconds.toByte())), 64, outTime.toInt() + 1000)
                .takeIf { ApduCommand.isResponseOk(it) }?.let { FingerCheck(it) }
        } finally {
            // Polling restarts only if it was running before and a listener is still set. After
            // readCardStop the listener is null, so stopped stays true.
            if (polling && listener != null) {
                stopped = false
                mainHandler.sendEmptyMessage(1001)
            }
        }
    }

    /** The check's outcome: the finger matched when the module answers 90; data is the extra data and the module's answer. */
    fun parseCheckFP(result: FingerCheck, costMs: Long): FingerCheckResult {
        val success = result.reply[9] == 0x90.toByte()
        val msg = if (success) "核验通过，耗时${costMs}ms" else "核验不通过"
        // Appends the reply's bytes from index 10 up to, but excluding, the last byte to
        // extraData; a 64-byte reply adds 53 bytes.
        return FingerCheckResult(success, msg, result.extraData + result.reply.copyOfRange(10, result.reply.size - 1))
    }

    /**
     * These overrides do nothing, and isReaderReady always reports false.
     */
    override fun isReaderReady(): Boolean = false
    override fun resetReader() {}
    override fun disableReader() {}
    override fun closeReader() {}
    override fun stopReader() {}

    override fun closeOrOpenAutoFindCard(isOpen: Boolean) {}

    override fun getBLEVoltage(callBack: (String) -> Unit) {}
    override fun changeBleName(name: String, callBack: (Boolean, String) -> Unit) {}

    override fun readCardReleaseDestory() {
        // OPEN_USB is cleared before closing, so later pollCard, heartbeat and sendAPDUWithReturn
        // calls skip the device.
        Constant.OPEN_USB = false
        SamUsbDevice.getInit().close()
    }

    override fun readCardStop() {
        // Also drops queued messages, including a pending 1001 and unsent statuses. A poll task
        // already running finishes its current query but does not re-arm.
        listener = null
        stopped = true
        mainHandler.removeCallbacksAndMessages(null)
    }

    // ══════════════════════════════════════════════════════════════
    //  TransceiveApdu 实现（供 PBOCUtil 使用）
    // ══════════════════════════════════════════════════════════════

    override fun transceive(data: ByteArray): ByteArray {
        // PBOCUtil gets an empty array rather than null when the device returns no reply.
        return SamUsbDevice.getInit().sendAPDUWithReturn(data) ?: ByteArray(0)
    }
}
