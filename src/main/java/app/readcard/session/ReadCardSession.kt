/*
 * Drives a serial-port card reader that polls for a Chinese ID card, a bank card or an e-passport
 * and reports every status and result to a ReadCardListener on the main thread. startCardDetect or
 * startReadPassport sets the mode flags and calls startCardScan, which runs one polling task on a
 * single-thread executor. In that task, detectCardType classifies the card, and then
 * readIdCardData, sendBankCardJson or startPassportRead reads it. The worker posts messages to a
 * main-looper handler, which calls the listener and, outside passport mode, starts the next scan 2
 * seconds later. The volatile cancelled and passportMode flags, shared by both threads, stop or
 * shape that loop.
 */
package app.readcard.session

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.vallerex.bean.EPassportData
import com.vallerex.bean.IdCardData
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.epassport.EPassportUtil
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.nfc.bank.PBOCUtil
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.JsonUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import com.vallerex.utils.TurnsUtils
import net.sf.scuba.smartcards.sam.SAMCardService
import app.card.reader.CardReader
import app.card.reader.ReaderHolder
import reader.sam.ApduCommand
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class ReadCardSession : CardReader, PBOCUtil.TransceiveApdu {
    init {
        // Sets the shared reader-type setting as soon as a session is constructed, before any
        // reader call.
        Constant.READCARD_TYPE = ReadCardType.SAM_SERIALPORT_Multid
    }

    /**
     * Carries work from the scan thread to the main thread: 1001 starts the next scan, 1002
     * delivers the stored card data, 1003 an IC number and 1005 a status from notifyStatus. The
     * callback always returns true, so every message is treated as handled.
     */
    val handler = Handler(Looper.getMainLooper(), Handler.Callback { msg ->
        when (msg.what) {
            1001 -> {
                startCardScan()
            }
            1002 -> {
                // Picks the result field by the current mode; if that field is null, nothing is
                // delivered.
                if (passportMode) {
                    passportData?.let { listener?.onReadPassportSuccess(it) }
                } else {
                    idCardData?.let {
                        listener?.onReadIDCardSuccess(it)
                        LogUtils.i("STEPTIME", ("" + TurnsUtils.getIDCardShort(it.id) + " ， 头像bitmap是否正常：" + (it.bitmap != null) + "" + (it.distime) + ""))
                        ReadCardUtils.idCardPhoto(it, listener)
                    }
                }
            }
            1003 -> listener?.onReadICCardSuccess(msg.data.getString("icNumber"), StatusCode.CARD_IC.code)
            1005 -> listener?.onReadCardState(msg.data.getInt("code"), msg.data.getString("str"))
        }
        true
    })

    val cardChannel = CardChannel()
    val pbocUtil = PBOCUtil(this)
    /**
     * A single thread means that at most one scan task runs at a time, which the scanFuture check
     * in startCardScan relies on.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    @Volatile
    var scanFuture: Future<*>? = null
    @Volatile
    var startTime: Long = 0
    var listener: ReadCardListener? = null
    var documentNumber: String = ""
    var dateOfBirth: String = ""
    var dateOfExpiry: String = ""
    @Volatile
    var cancelled: Boolean = false
    @Volatile
    var passportMode: Boolean = false
    /**
     * Results are written on the scan thread and read on the main thread when 1002 arrives.
     * passportData is kept so that a later read with the same three keys can reuse it.
     */
    var passportData: EPassportData? = null
    var idCardData: IdCardData? = null

    /**
     * Runs on the scan thread and needs three exchanges in order: FIND_CARD must answer 0x9F at
     * byte 9, then SELECT_CARD and READ_CARD must each answer 0x90 there. A failure adds "01",
     * "02" or "03" to the failure message for the stage, and "04" when parsing returns null; a
     * null response throws and is reported by startCardScan's catch.
     */
    fun readIdCardData() {
        if (this.cardChannel.transmit(ApduCommand.FIND_CARD,100)!![9] == 0x9F.toByte()) {
            if (this.cardChannel.transmit(ApduCommand.SELECT_CARD,100)!![9] == 0x90.toByte()) {
                notifyStatus(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                // The fingerprint read command is chosen only when the decode type name contains
                // "Finger"; either read gets a 2000 ms timeout.
                val readCardCommand = if (Constant.decodeImageType.codeTypeName.contains("Finger")) {
                    ApduCommand.READ_CARD_FINGER
                } else {
                    ApduCommand.READ_CARD
                }
                val readCardResponse = this.cardChannel.transmitForData(readCardCommand, 2000)!!
                if (readCardResponse[9] == 0x90.toByte()) {
                    idCardData = ApduCommand.parseIdCard(readCardResponse, startTime)
                    if (idCardData != null) {
                        notifyStatus(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                        handler.sendEmptyMessage(1002)
                    } else {
                        notifyStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg + "04")
                    }
                } else {
                    notifyStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg + "03")
                }
            } else {
                notifyStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg + "02")
            }
        } else {
            notifyStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg + "01")
        }
    }

    override fun changeBleName(name: String, callBack: (Boolean, String) -> Unit) {
    }

    override fun checkFP(fpType: Byte, timeout: Long) {
    }

    override fun stopReader() {
    }

    override fun closeOrOpenAutoFindCard(close: Boolean) {
    }

    override fun closeReader() {
    }

    override fun getBLEVoltage(callBack: (String) -> Unit) {
    }

    override fun sendApduAsync(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {
    }

    override fun sendApduWithIntent(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {
    }

    override fun sendApduRaw(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {
    }

    /**
     * Reports ININ_FAILE without touching settings when the device file is missing. Otherwise it
     * saves the server address only if the ip is non-empty and the port is non-zero, records the
     * appid and device id, and clears the token. The status is OK only if the channel opens at
     * that path with the baud rate passed as a string.
     */
    override fun initReader(context: Context, appid: String, device: File, baudRate: Int, ip: String, port: Int, initListener: InitListener) {
        CardReader.ReaderFacade.initReader(context, appid, device, ip, initListener)
        val status = if (device.exists()) {
            if (!(ip.isNotEmpty() && port != 0)) {
            } else {
                Constant.SOCKETIP = ip
                Constant.PORT = port
                SpManager.serviceIp = ip
                SpManager.servicePort = port
            }
            Constant.SNH = appid
            SpManager.deviceId = DevicesUtils.getDeviceId(context)
            SpManager.token = ""
            SpManager.appid = appid
            if (this.cardChannel.open(device.absolutePath, baudRate.toString())) StatusCode.ININ_OK else StatusCode.ININ_FAILE
        } else {
            StatusCode.ININ_FAILE
        }
        // The listener is called on the caller's thread, after the open attempt.
        initListener.onResponse(status.code)
    }

    override fun initReaderWithIp(context: Context, appid: String, ip: String, port: Int, initListener: InitListener) {
        CardReader.ReaderFacade.initReaderWithIp(context, appid, ip, initListener)
    }

    override fun isReaderReady(): Boolean {
        return false
    }

    override fun disableReader() {
    }

    /**
     * cancelled is set before the executor shuts down, so a 1001 message still queued makes
     * startCardScan return instead of submitting to a stopped executor. A task already running
     * ends at its next cancelled check, and errors while closing are printed and ignored.
     */
    override fun readCardReleaseDestory() {
        Constant.OPEN_SERIALPORT = false
        cancelled = true
        executor.shutdown()
        try {
            if (cardChannel.port.isOpen()) {
                cardChannel.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Drops the listener so that late messages from a running task reach no one, and removes
     * queued messages including a pending 1001 restart. The port and executor stay open for a
     * later start call.
     */
    override fun readCardStop() {
        listener = null
        cancelled = true
        handler.removeCallbacksAndMessages(null)
    }

    override fun resetReader() {
    }

    override fun sendAPDUWithReturn(apdu: ByteArray, timeout: Int): ByteArray? {
        return null
    }

    /**
     * Returns early when cancelled, when the port is closed or when the previous task is not done,
     * so repeated start calls never queue a second poll.
     */
    fun startCardScan() {
        if (cancelled || !cardChannel.port.isOpen()) return
        // 避免重复提交任务（如果上一次任务仍在执行则忽略）
        val prev = scanFuture
        if (prev != null && !prev.isDone) return
        scanFuture = executor.submit(Runnable {
            try {
                notifyStatus(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
                // Each pass waits up to 100 ms for the status reply and then sleeps 100 ms. It
                // leaves the loop once a card is found (1 ID card, 2 passport, 3 bank card) or
                // once the session is cancelled.
                while (true) {
                    val cardType = detectCardType()
                    java.lang.Thread.sleep(100)
                    if (cardType != 0 || cancelled) {
                        if (cardType != 0) {
                            notifyStatus(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                            notifyStatus(StatusCode.READCARD_START.code, "")
                            // The timer starts only after detection, so measured durations cover
                            // reading, not waiting for a card.
                            startTime = SystemClock.elapsedRealtime()
                            if (cardType != 1) {
                                if (cardType != 2) {
                                    if (cardType == 3) {
                                        sendBankCardJson()
                                    }
                                } else {
                                    startPassportRead(this)
                                }
                            } else {
                                readIdCardData()
                            }
                        }
                        break
                    }
                }
            } catch (e: Exception) {
                notifyStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
            } finally {
                // Passport mode reads once per startReadPassport call. Other modes poll again 2000
                // ms after each task ends; for example, an ID read that finishes at time t is
                // followed by a new scan at t+2000 ms through message 1001.
                if (cardChannel.port.isOpen() && !cancelled && !passportMode) {
                    handler.sendEmptyMessageDelayed(1001, 2000L)
                }
            }
        })
    }

    /**
     * Builds the certificate-number map, adds the transaction detail under "transDetail" and
     * serializes it with Gson. A serialization error yields an empty string, which is reported as
     * a read failure instead of a delivery.
     */
    fun sendBankCardJson() {
        val json = pbocUtil.pbocCertificateNum().also {
            it["transDetail"] = pbocUtil.pbocGetTransDetail()
        }.let {
            try {JsonUtils.gson.toJson(it)}catch (e: Exception){
                LogUtils.e("JsonUtils", "" + e.message)
                ""
            }
        }
        if (json.isNotBlank()) {
            notifyStatus(StatusCode.READCARD_SUCCESS.code,StatusCode.READCARD_SUCCESS.msg)
            handler.post { listener?.onReadICCardSuccess(json, StatusCode.CARD_BANK.code) }
        } else notifyStatus(StatusCode.READCARD_FAILE.code,StatusCode.READCARD_FAILE.msg)
    }

    /**
     * PBOCUtil sends its APDUs back through this method over the same serial channel, with a 1000
     * ms timeout, on the scan thread.
     */
    override fun transceive(data: ByteArray): ByteArray {
        return this@ReadCardSession.cardChannel.exchange(data,1000)
    }

    /**
     * Can be called from any thread; posting through the handler keeps status callbacks on the
     * main thread and in order with the 1002 result message.
     */
    fun notifyStatus(code: Int, msg: String) {
        LogUtils.i("readcard", "" + msg)
        handler.obtainMessage().also {
            it.what = 1005
            val bundle = Bundle()
            bundle.putInt("code", code)
            bundle.putString("str", msg)
            it.data = bundle
            handler.sendMessage(it)
        }
    }

    /**
     * Returns 0 unless byte 9 of the status reply is 0xF0. In passport mode, byte 10 of 0xA1 or
     * 0xF2 gives 2 only if READ_CARD_DATA answers 90 00, and ID or bank cards are ignored.
     * Otherwise 3 gives 1, and 1 gives 3 when PBOC app selection returns at least 0. Exceptions
     * are logged and give 0, so polling continues.
     */
    private fun detectCardType(): Int {
        try {
            val status = this.cardChannel.transmit(ApduCommand.CARD_STATUS,100)!!
            if (status[9] == 0xF0.toByte()) {
                if (passportMode) {
                    if (status[10] == 0xA1.toByte() || status[10] == 0xF2.toByte()) {
                        val response = this.cardChannel.exchange(ApduCommand.READ_CARD_DATA,200)
                        if (response[0] == 0x90.toByte() && response[1] == 0.toByte()) {
                            return 2
                        }
                    }
                } else if (status[10] == 3.toByte()) {
                    return 1
                } else if (status[10] == 1.toByte() && pbocUtil.pbocAppSelect() >= 0) {
                    return 3
                }
            }
        } catch (e: Exception) {
            LogUtils.e("${e.message}")
        }
        return 0
    }

    private fun startPassportRead(session: ReadCardSession) {
        // Reuses the last passport only with local cache on and all three keys equal. With no
        // earlier passport, each comparison is null against a non-null String, so the code falls
        // through to a fresh read.
        if (Constant.isOpenLocalCache && session.passportData?.documentNumber == session.documentNumber && session.passportData?.dateOfBirth == session.dateOfBirth && session.passportData?.dateOfExpiry == session.dateOfExpiry) {
            session.passportData?.duration = (SystemClock.elapsedRealtime() - session.startTime)
            session.notifyStatus(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
            session.handler.sendEmptyMessage(1002)
        } else {
            // Cleared first so that a failed read can neither deliver nor later reuse the previous
            // document.
            session.passportData = null
            val samCardService = SAMCardService(SamCallbackAdapter(session))
            EPassportUtil.logCallback = EPassportLogCallback()
            // Throws if the held context is gone; the scan task's catch then reports a read
            // failure.
            EPassportUtil.startReadTask(
                ReaderHolder.contextWeakReference.get()!!,
                samCardService,
                session.documentNumber,
                session.dateOfBirth,
                session.dateOfExpiry,
                Constant.isPassportPhoto,
                1024,
                ReadTaskCallback(session)
            )
        }
    }

    /**
     * Restores ID and bank-card polling; if an earlier task is still running, startCardScan
     * ignores this call.
     */
    override fun startCardDetect(context: Context, readCardListener: ReadCardListener) {
        CardReader.ReaderFacade.startCardDetect(context, readCardListener)
        this.listener = readCardListener
        cancelled = false
        passportMode = false
        startCardScan()
    }

    /**
     * Saves the three keys that startPassportRead both passes to the read and compares with the
     * cached passport.
     */
    override fun startReadPassport(
        context: Context,
        intent: Intent,
        documentNumberStr: String,
        dateOfBirthStr: String,
        dateOfExpiryStr: String,
        readCardListener: ReadCardListener
    ) {
        CardReader.ReaderFacade.startReadPassport(context, intent, documentNumberStr, dateOfBirthStr, dateOfExpiryStr, readCardListener)
        this.listener = readCardListener
        this.documentNumber = documentNumberStr
        this.dateOfBirth = dateOfBirthStr
        this.dateOfExpiry = dateOfExpiryStr
        cancelled = false
        passportMode = true
        startCardScan()
    }

    /**
     * Only forwards to the facade; this method starts no scan of its own.
     */
    override fun startCardRead(context: Context, readCardListener: ReadCardListener) {
        CardReader.ReaderFacade.startCardDetect(context, readCardListener)
    }

    override fun startReadCardWithIntent(context: Context, intent: Intent, readCardListener: ReadCardListener) {
        CardReader.ReaderFacade.startReadCardWithIntent(context, intent, readCardListener)
    }
}
