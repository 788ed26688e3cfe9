/*
 * Polls a USB-attached SAM reader for ID cards on one background thread and reports results to a
 * listener on the main thread. startCardDetect stores the listener, clears the stop flag and calls
 * pollCard, which submits at most one cycle at a time: find the card, select it, read it, then
 * parse it. Each outcome goes through handler messages, 1005 for state and 1002 for a parsed card.
 * While OPEN_USB is set and the reader is not stopped, a finally block posts 1001 to start the
 * next cycle 200 ms later. readCardStop ends the loop, and initReaderWithIp sets up the device
 * and, depending on its status reply, sends extra setup commands.
 */
package reader.sam

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.card.reader.CardReader
import com.vallerex.bean.IdCardData
import com.vallerex.constants.Constant
import com.vallerex.constants.LocalCmd
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.sam.usb.SamUsbDevice
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import com.vallerex.utils.TurnsUtils
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * SAM usb 读卡
 */
class SamCardReader : CardReader {
    /**
     * A single worker thread means USB exchanges from different cycles can never run at the same
     * time.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Holds the cycle that is running now; pollCard will not submit another until this one is
     * done, so calls from startCardDetect, disableReader and message 1001 do not pile up.
     */
    @Volatile
    private var pollFuture: Future<*>? = null

    /**
     * Set by startCardDetect and cleared by readCardStop; the handler calls it null-safely, so
     * results that arrive after a stop are dropped.
     */
    private var readCardListener: ReadCardListener? = null
    /**
     * Gates both pollCard and the rescheduling in its finally block.
     */
    private var stopped = false
    /**
     * Taken right after a card is selected and passed to parseIdCard with the read data.
     */
    @Volatile
    private var lastFindTime: Long = 0L      // 寻卡时间
    /**
     * Written by the poll thread and read by the handler for message 1002; stays null when parsing
     * fails.
     */
    private var idCard: IdCardData? = null

    /**
     * Constructing a reader sets the process-wide read type to SAM_USB.
     */
    init {
        Constant.READCARD_TYPE = ReadCardType.SAM_USB
    }


    /**
     * Callbacks run on the main looper, so listener calls happen on the UI thread; returning true
     * marks every message as handled.
     */
    private val handler = Handler(Looper.getMainLooper(),
        Handler.Callback { msg ->
            when (msg.what) {
                1001 -> pollCard()
                // Uses whatever idCard holds when the message is handled, not when it was posted.
                1002 -> idCard?.let {
                    readCardListener?.onReadIDCardSuccess(it)
                    LogUtils.i("STEPTIME", "${TurnsUtils.getIDCardShort(it.id)} ，" +
                            " 头像bitmap是否正常：${it.bitmap != null}" +
                            ", 指纹数据长度：${it.fingerPrint.size}" +
                            "${it.distime}" +
                            "")
                    // Runs after onReadIDCardSuccess, passing the same card and listener.
                    ReadCardUtils.idCardPhoto(it, readCardListener)
                }
                1003 -> {
                    val icNumber = msg.data.getString("icNumber")
                    readCardListener?.onReadICCardSuccess(icNumber, StatusCode.CARD_IC.code)
                }
                // Unpacks the code and text that postReadState put in the bundle.
                1005 -> {
                    val code = msg.data.getInt("code")
                    val str = msg.data.getString("str")
                    readCardListener?.onReadCardState(code, str)
                }
            }
            true
        })

    /**
     * Logs the text, then sends message 1005 with a bundle carrying code and str; the poll thread
     * passes this reader, so delivery happens on the main thread.
     */
    private fun postReadState(reader: SamCardReader, code: Int, msg: String) {
        LogUtils.i("readcard", "" + msg)
        val message = reader.handler.obtainMessage()
        message.what = 1005
        val bundle = Bundle()
        bundle.putInt("code", code)
        bundle.putString("str", msg)
        message.data = bundle
        reader.handler.sendMessage(message)
    }


    override fun changeBleName(
        name: String,
        callBack: (Boolean, String) -> Unit
    ) {
    }

    /**
     * Returns null for every APDU; this reader does not send raw commands.
     */
    override fun sendAPDUWithReturn(apdu: ByteArray, timeout: Int): ByteArray? {
        return null
    }

    override fun checkFP(level: Byte, timeout: Long) {
    }

    override fun resetReader() {
    }

    override fun closeOrOpenAutoFindCard(openAutoFind: Boolean) {
    }

    /**
     * Only delegates: unlike startCardDetect, it neither stores the listener nor starts polling.
     */
    override fun startCardRead(context: Context, readCardListener: ReadCardListener) {
        CardReader.ReaderFacade.startCardRead(context, readCardListener)
    }

    /**
     * stopReader and closeReader do nothing; readCardStop is what halts polling.
     */
    override fun stopReader() {
    }

    override fun closeReader() {
    }

    override fun startReadCardWithIntent(
        context: Context,
        intent: Intent,
        readCardListener: ReadCardListener
    ) {
        CardReader.ReaderFacade.startReadCardWithIntent(context, intent, readCardListener)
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
            context, intent, documentNumberStr, dateOfBirthStr, dateOfExpiryStr, readCardListener
        )
    }

    /**
     * The facade is called first, then the listener is stored and the stop flag cleared before the
     * first cycle starts directly.
     */
    override fun startCardDetect(context: Context, readCardListener: ReadCardListener) {
        CardReader.ReaderFacade.startCardDetect(context, readCardListener)
        this.readCardListener = readCardListener
        stopped = false
        pollCard()
    }

    override fun initReader(
        context: Context,
        appid: String,
        device: File,
        blelock: Int,
        ip: String,
        smcsrvport: Int,
        initListener: InitListener
    ) {
        // Forwards context, appid, device, ip and listener; blelock and smcsrvport are not passed
        // on.
        CardReader.ReaderFacade.initReader(context, appid, device, ip, initListener)
    }

    /**
     * Wraps initListener: on ININ_OK it queries reader status, may run setup commands, then
     * appends the hex status reply to msg; any other code is passed through unchanged.
     */
    override fun initReaderWithIp(context: Context, appid: String, ip: String, port: Int, initListener: InitListener) {
        SamUsbDevice.init.initDevice(
            context,
            object : InitListener {
                override fun onResponse(code: Int, msg: String) {
                    var msg = msg
                    if (code == StatusCode.ININ_OK.code) {
                        SamUsbDevice.init.write(ApduCommand.GET_READER_STATUS, ApduCommand.GET_READER_STATUS.size)
                        val initCard = SamUsbDevice.init.readSAM(64, 600)
                        // A short or missing status answer skips the SAM setup.
                        if (initCard.size > 12 && initCard[9] == 0x90.toByte() && initCard[10] == 0x05.toByte() && initCard[11] == 0x00.toByte()) {
                            // When byte 12 is 0x21 and samCode is set, two wrapped commands are
                            // sent, first a two-byte prefix plus samCode and then samCode alone;
                            // the replies are only logged.
                            if (initCard[12] == 0x21.toByte() && Constant.samCode.isNotEmpty()) {

                                val samKey = byteArrayOf(0x12, 0xFD.toByte())
                                val content = samKey + Constant.samCode

                                val command = ApduCommand.wrap(content)
                                SamUsbDevice.init.write(command, command.size)
                                val keyResult = SamUsbDevice.init.readSAM(64, 300)
                                val key = BytesUtils.bytesToHexString(keyResult)
                                LogUtils.i("", "sam key result = $key")

                                val keyCommand = ApduCommand.wrap(Constant.samCode)
                                val samKeyResult = SamUsbDevice.init.sendAndReadSAM(keyCommand, 64, 100)
                                val keyResult2 = BytesUtils.bytesToHexString(samKeyResult)
                                LogUtils.i("", "sam key result2 = $keyResult2")
                            }
                            // Cannot overlap the 0x21 branch; this one sends a wrapped empty
                            // payload and discards the reply.
                            if (initCard[12] == 0x10.toByte()) {
                                val command = ApduCommand.wrap(byteArrayOf())
                                SamUsbDevice.init.write(command, command.size)
                                SamUsbDevice.init.readSAM(64, 300)
                            }
                        }
                        // Runs even when the status check failed, so the caller always sees the
                        // raw reply, e.g. msg "ok" followed by its hex bytes.
                        msg += ApduCommand.toHex(initCard)
                    }
                    initListener.onResponse(code, msg)
                }
            })
    }


    override fun sendApduWithIntent(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {

    }

    override fun sendApduRaw(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {

    }

    /**
     * Always false, whatever state initialization left.
     */
    override fun isReaderReady(): Boolean {
        return false
    }

    override fun sendApduAsync(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {

    }

    override fun getBLEVoltage(callBack: (String) -> Unit) {

    }

    /**
     * 主动重启轮询
     */
    override fun disableReader() {
        // Restarts polling through pollCard, so it does nothing while stopped, while OPEN_USB is
        // off or while a cycle is still running.
        pollCard()
    }

    private fun pollCard() {
        if (!stopped && Constant.OPEN_USB) {
            val future = pollFuture
            if (future != null && !future.isDone) return

            pollFuture = executor.submit(Runnable {
                try {
                    // 读卡
                    val findCard = SamUsbDevice.init.sendAndReadSAM(ApduCommand.FIND_CARD, 64, 200)
                    // No card is not an error: nothing is posted, and the finally block retries in
                    // 200 ms. A reply shorter than 10 bytes counts as no card.
                    if (findCard.size < 10 || findCard[9] != 0x9F.toByte()) {
                        return@Runnable
                    }

                    // Once a card was found, a bad select reply posts READCARD_FAILE.
                    val readCard = SamUsbDevice.init.sendAndReadSAM(ApduCommand.SELECT_CARD, 64, 200)
                    if (readCard.size < 10 || readCard[9] != 0x90.toByte()) {
                        postReadState(this, StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                        return@Runnable
                    }

                    lastFindTime = SystemClock.elapsedRealtime()
                    postReadState(this, StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)


                    // A case-sensitive match on "Finger" in the decode type picks the command that
                    // also reads fingerprint data.
                    val codeTypeName = Constant.decodeImageType.codeTypeName
                    val command = if (codeTypeName.contains("Finger"))
                        ApduCommand.READ_CARD_FINGER
                    else ApduCommand.READ_CARD

                    // 读信息
                    val readIdCard = SamUsbDevice.init.sendAndReadSAM(command, 2500, 2000)
                    if (readIdCard.size < 10 || readIdCard[9] != 0x90.toByte()) {
                        postReadState(this, StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                        return@Runnable
                    }

                    //解析，成功后发提示音
                    idCard = ApduCommand.parseIdCard(readIdCard, lastFindTime)
                    // On success: write the voice command, post READCARD_SUCCESS, encode the
                    // fingerprint if present, then post 1002. Both messages go to the same queue,
                    // so the state arrives before the card data.
                    idCard?.let {
                        SamUsbDevice.init.write(LocalCmd.Cmd_voice, LocalCmd.Cmd_voice.size)
                        postReadState(this, StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                        if (!it.fingerPrint.isEmpty()) {
                            it.fingerPrintData = ApduCommand.encodeFingerprint(it.fingerPrint)
                        }
                        handler.sendEmptyMessage(1002)
                    }
                    if (idCard == null) {
                        postReadState(this, StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                    }

                } catch (e: Exception) {
                    // Any exception in the cycle becomes a failure state; the finally block still
                    // reschedules.
                    postReadState(this, StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                } finally {
                    // Rechecked here because readCardStop or readCardReleaseDestory may have run
                    // during the cycle.
                    if (Constant.OPEN_USB && !stopped) {
                        handler.sendEmptyMessageDelayed(1001, 200L)
                    }
                }
            })
        }
    }

    /**
     * Only clears OPEN_USB: a pending 1001 still fires, but pollCard then does nothing and no new
     * cycle is scheduled; stopped is left as it is.
     */
    override fun readCardReleaseDestory() {
        Constant.OPEN_USB = false
    }

    /**
     * Removing all pending messages also drops any queued 1001, 1002 and 1005, but a cycle already
     * running on the executor finishes its USB exchange.
     */
    override fun readCardStop() {
        readCardListener = null
        stopped = true
        handler.removeCallbacksAndMessages(null)
    }
}
