/*
 * Reads an identity card by collecting raw sector and fingerprint bytes from the reader, sending
 * them to a decode server through SdkMessageQueue, and turning the reply into IdCardData for a
 * ReadCardListener. Worker-side methods block on SdkMessageQueue await calls, while a main-looper
 * handler delivers results and state to the listener by message code. It also arms a delayed
 * message that cancels decoding if the server is slow. The sector byte fields, readingSectors,
 * keepAlive and idle are shared between these steps. Subclasses fill in onSectorRead, onRetry,
 * onReadComplete, onReadReady and onSocketDataReceived, and most reader overrides here do nothing.
 */
package app.card.reader

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.text.TextUtils
import com.vallerex.bean.IdCardData
import com.vallerex.bean.RepSocketData
import com.vallerex.bean.isBusy
import com.vallerex.bean.isOutTime
import com.vallerex.bean.isTokenExpired
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.constants.LocalCmd
import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.NetType
import com.vallerex.enums.StatusCode
import com.vallerex.jni.NativeUtils
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.SocketDataListener
import com.vallerex.local.nfc.bank.PBOCUtil
import com.vallerex.local.usb.UsbHidDevice
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.ImageUtil
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import com.vallerex.utils.TurnsUtils
import draraTra.draraTra.readcard.RequestBuilder
import draraTra.draraTra.readcard.SdkMessageQueue
import reader.sam.ApduCommand
import java.io.File
import java.io.UnsupportedEncodingException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Base for concrete readers: it supplies the server decode flow and the socket callbacks, while
 * the hardware access comes from the open hooks that subclasses override.
 */
open class BaseCardReader : CardReader, SocketDataListener, PBOCUtil.TransceiveApdu {

    /**
     * Single background thread, so tasks submitted to it run one at a time in submission order.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Passes this reader as the APDU transport, so PBOC commands go through transceive(), which
     * returns an empty array in this base class.
     */
    val pbocUtil = PBOCUtil(this)
    val tag: String = BaseCardReader::class.simpleName ?: "ReadCardParent"

    /**
     * Last decoded card; the 1001 and 1006 handler cases read it after onIdCardDecoded fills it,
     * and it is reset to null on photo or requestId failure.
     */
    var idCardData: IdCardData? = null
    var intent: Intent? = null
    var icCardSlot = 0
    var uuid = ""
    var dn = ""
    var listener: ReadCardListener? = null
    /**
     * Volatile fields are read and written by more than one thread; volatile makes each write
     * visible to other threads without locking. idle is set back to true when keepAlive is on and
     * a read ends.
     */
    @Volatile
    var idle = true
    @Volatile
    var startTime = 0L
    var decodeStartTime = 0L
    var socketOkTime = 0L
    @Volatile
    var readingSectors = false
    @Volatile
    var readStage = 0
    @Volatile
    var keepAlive = false
    @Volatile
    var tokenVerified = false
    @Volatile
    var readState = 0
    var context: Context? = null
    /**
     * Serialized request that processRemoteResult re-sends; nothing is sent when it is null or
     * empty.
     */
    var pendingRequest: String? = ""
    /**
     * Cached raw bytes of sectors 3 to 5 and the fingerprint sector (index 6); isSectorReady
     * checks them against the expected lengths, and they stay set between attempts.
     */
    @Volatile
    var sector3Data: ByteArray? = null
    @Volatile
    var sector4Data: ByteArray? = null
    @Volatile
    var sector5Data: ByteArray? = null
    @Volatile
    var fingerData: ByteArray? = null
    @Volatile
    var decodeFuture: Future<*>? = null

    /**
     * Runs on the main looper, so every listener callback is delivered on the UI thread whichever
     * thread posted the message.
     */
    val handler: Handler = Handler(Looper.getMainLooper(), object : Handler.Callback {
        override fun handleMessage(msg: Message): Boolean {
            when (msg.what) {
                // 1001: synchronous success; the card data is passed to the listener and then to
                // ReadCardUtils.idCardPhoto.
                1001 -> {
                    idCardData?.let { data ->
                        LogUtils.i(
                            "STEPTIME",
                            "证件号：" + TurnsUtils.getIDCardShort(data.id) + " ， 头像bitmap是否正常：" + (data.bitmap != null)
                                    + ", 指纹数据长度：" + data.fingerPrint.size + " , 总耗时：" + data.distime + "ms"
                        )
                        listener?.onReadIDCardSuccess(data)
                        ReadCardUtils.idCardPhoto(data, listener)
                    }
                }

                // 1002 and 1003 are posted with a delay as decode timeouts; if the worker has not
                // removed them in time, they cancel the pending decode in the queue.
                1002, 1003 -> SdkMessageQueue.instance.clear()
                1004 -> {
                    LogUtils.i("readcard", "ic寻卡成功：$uuid")
                    listener?.onReadICCardSuccess(this@BaseCardReader.uuid, this@BaseCardReader.icCardSlot)
                }
                // 1005: state update built by notifyReadState, with "code" and "str" in the
                // bundle.
                1005 -> {
                    var code = msg.data.getInt("code")
                    var str = msg.data.getString("str")
                    listener?.onReadCardState(code, str)
                }
                // 1006: asynchronous result; the bundle carries isSuccess, msg and requestId
                // instead of the card data.
                1006 -> {
                    LogUtils.i("STEPTIME", "总耗时：" + idCardData?.distime + "ms")
                    var isSuccess = msg.data.getBoolean("isSuccess")
                    var msgStr = msg.data.getString("msg")
                    var requestId = msg.data.getString("requestId")
                    listener?.onAsynResult(isSuccess, msgStr, requestId)
                }

            }
            // Returning true marks every message as handled, including unknown codes.
            return true
        }
    })

    /**
     * Sends the fingerprint sector for decoding and waits for the card. An all-zero fingerprint
     * means the card has none, so command 7 with an empty payload is sent instead of command 6
     * with the data.
     */
    fun decodeFingerData() {
        try {
            if (BytesUtils.isByteArrayAllZero(fingerData)) {
                LogUtils.i("readcard", "无指纹信息 -- ")
                val msgReq = ReadCardUtils.socketCmd(7, ByteArray(0))
                SdkMessageQueue.instance.enqueue(msgReq!!)
                // Arms the 3000 ms cancel timer; it is removed once the wait returns.
                handler.sendEmptyMessageDelayed(1002, 3000)
                val idCard: IdCardData? = SdkMessageQueue.instance.awaitIdCard()
                handler.removeMessages(1002)
                onIdCardDecoded(idCard)
                return
            }
            val msgReq = ReadCardUtils.socketCmd(6, fingerData!!)
            SdkMessageQueue.instance.enqueue(msgReq!!)
            handler.sendEmptyMessageDelayed(1002, 3000)
            val idCard: IdCardData?
            if (SdkMessageQueue.instance.netType == NetType.HTTP_S) {
                idCard = SdkMessageQueue.instance.awaitIdCard()
                handler.removeMessages(1002)
            } else {
                val result = SdkMessageQueue.instance.awaitDecodeResult()
                handler.removeMessages(1002)
                // A failed acknowledgement reports a retrying state and ends this attempt without
                // waiting for a card.
                if (!result.first) {
                    LogUtils.i("readcard", "---------------------------服务器  解码异常:7 ")
                    notifyReadState(StatusCode.READCARD_READING.code, result.second ?: "解码异常，重试中")
                    return clearPendingMessages(true)
                }
                handler.sendEmptyMessageDelayed(1002, 3000)

                idCard = SdkMessageQueue.instance.awaitIdCard()
                handler.removeMessages(1002)
            }
            onIdCardDecoded(idCard)
        } catch (e: Exception) {
            LogUtils.e("readcard", "---------------------------服务器解码异常: 7")
            notifyReadState(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            handler.removeMessages(1002)
            clearPendingMessages(true)
        }
    }

    /**
     * Fast path: when all four sectors are already cached with valid lengths, sends them as one
     * merged packet. Otherwise it resets the SAM, reads each missing sector through onSectorRead,
     * and ends the attempt. The next call then finds the cached sectors ready and takes the merged
     * path.
     */
    fun readAllSectors() {
        if (isSectorReady(3) && isSectorReady(4)
            && isSectorReady(5) && isSectorReady(6)
        ) {
            sendAllSectorData()
            return
        }
        var msgReq: String = RequestBuilder.buildRequestBodyWithFlag(LocalCmd.cmd_RESET_SAM, "RESET")!!
        SdkMessageQueue.instance.enqueue(msgReq)
        // Set before reading so onSectorRead or an error path can clear it and stop the remaining
        // sector reads.
        readingSectors = true
        var totalRead = 0L
        var maxRead = 0L
        LogUtils.e("----全扇区读卡数据----")
        var startRead = SystemClock.elapsedRealtime()
        // Each sector is read only if still missing and reading was not stopped; the elapsed time
        // is logged per sector and as a total.
        if (readingSectors && !isSectorReady(3)) {
            onSectorRead(3)
            totalRead += SystemClock.elapsedRealtime() - startRead
            maxRead = maxOf(maxRead, SystemClock.elapsedRealtime() - startRead)
            LogUtils.e("11扇区耗时 " + (SystemClock.elapsedRealtime() - startRead))
        }
        if (readingSectors && !isSectorReady(4)) {
            startRead = SystemClock.elapsedRealtime()
            onSectorRead(4)
            totalRead += SystemClock.elapsedRealtime() - startRead
            maxRead = maxOf(maxRead, SystemClock.elapsedRealtime() - startRead)
            LogUtils.e("12扇区耗时 " + (SystemClock.elapsedRealtime() - startRead))
        }
        if (readingSectors && !isSectorReady(5)) {
            startRead = SystemClock.elapsedRealtime()
            onSectorRead(5)
            totalRead += SystemClock.elapsedRealtime() - startRead
            maxRead = maxOf(maxRead, SystemClock.elapsedRealtime() - startRead)
            LogUtils.e("13扇区耗时 " + (SystemClock.elapsedRealtime() - startRead))
        }
        if (readingSectors && !isSectorReady(6)) {
            startRead = SystemClock.elapsedRealtime()
            onSectorRead(6)
            totalRead += SystemClock.elapsedRealtime() - startRead
            maxRead = maxOf(maxRead, SystemClock.elapsedRealtime() - startRead)
            LogUtils.e("21扇区耗时 " + (SystemClock.elapsedRealtime() - startRead))
        }
        LogUtils.e("读扇区总耗时 " + totalRead)
        // Nothing is sent on this slow path; while reading is still active, the attempt is ended
        // with clearPendingMessages(true).
        if (readingSectors) {
            clearPendingMessages(true)
        }
    }

    /**
     * Reads the sectors and then streams them to the server one at a time, waiting for a decode
     * result after each. It expects readingSectors to be set already, because it never sets the
     * flag to true itself.
     */
    fun readSectorsSequentially() {
        LogUtils.e("第一次进入，直接先读取四个扇区数据")
        var totalRead = 0L
        var maxRead = 0L
        // First pass: reads every missing sector and tracks the slowest single read.
        var startRead = SystemClock.elapsedRealtime()
        if (readingSectors && !isSectorReady(3)) {
            onSectorRead(3)
            totalRead += SystemClock.elapsedRealtime() - startRead
            maxRead = maxOf(maxRead, SystemClock.elapsedRealtime() - startRead)
            LogUtils.e("11扇区耗时 " + (SystemClock.elapsedRealtime() - startRead))
        }
        if (readingSectors && !isSectorReady(4)) {
            startRead = SystemClock.elapsedRealtime()
            onSectorRead(4)
            totalRead += SystemClock.elapsedRealtime() - startRead
            maxRead = maxOf(maxRead, SystemClock.elapsedRealtime() - startRead)
            LogUtils.e("12扇区耗时 " + (SystemClock.elapsedRealtime() - startRead))
        }
        if (readingSectors && !isSectorReady(5)) {
            startRead = SystemClock.elapsedRealtime()
            onSectorRead(5)
            totalRead += SystemClock.elapsedRealtime() - startRead
            maxRead = maxOf(maxRead, SystemClock.elapsedRealtime() - startRead)
            LogUtils.e("13扇区耗时 " + (SystemClock.elapsedRealtime() - startRead))
        }
        if (readingSectors && !isSectorReady(6)) {
            startRead = SystemClock.elapsedRealtime()
            onSectorRead(6)
            totalRead += SystemClock.elapsedRealtime() - startRead
            maxRead = maxOf(maxRead, SystemClock.elapsedRealtime() - startRead)
            LogUtils.e("21扇区耗时 " + (SystemClock.elapsedRealtime() - startRead))
        }
        LogUtils.e("读扇区总耗时 " + totalRead)
        // 单个扇区读取耗时超过阈值时取消本次请求
        if (maxRead > 360 && readingSectors) {
            clearPendingMessages(true)
            return
        }
        // Second pass: for indices 3 to 6, makes sure the sector is read, sends it with its index
        // as the command, and moves on only if the server reports success.
        for (sectorIndex in 3..6) {
            if (!readingSectors) break
            LogUtils.i(
                "readcard",
                "当前解码进度=========================== " + "readSQData: " + sectorIndex + " ======= readData: " + readingSectors + " ===================="
            )
            if (!isSectorReady(sectorIndex)) {
                onSectorRead(sectorIndex)
            }
            if (readingSectors) {
                LogUtils.i(
                    "readcard",
                    "当前解码进度==========================="
                            + (sectorIndex + 1)
                            + "==========================="
                )
                try {
                    if (!readingSectors) {
                        continue
                    }

                    val sector3 = sector3Data
                    val sector4 = sector4Data
                    val sector5 = sector5Data

                    // Sectors 3 to 5 are sent as raw data; for index 6 with fingerprint bytes,
                    // decoding moves to decodeFingerData, and since 6 is the last index, that ends
                    // the loop.
                    val requestData = when {
                        sectorIndex == 3 && sector3 != null && sector3.isNotEmpty() -> sector3
                        sectorIndex == 4 && sector4 != null && sector4.isNotEmpty() -> sector4
                        sectorIndex == 5 && sector5 != null && sector5.isNotEmpty() -> sector5
                        else -> {
                            // 指纹扇区单独走指纹解码流程
                            if (sectorIndex == 6 && fingerData?.isNotEmpty() == true) {
                                decodeFingerData()
                                continue
                            }
                            null
                        }
                    }

                    // Blank sector data stops the loop with a retrying state instead of being
                    // sent.
                    if (BytesUtils.isByteArrayAllZero(requestData)) {
                        readingSectors = false
                        val errorMsg =
                            "---------------------------扇区数据为空或全0:${sectorIndex + 1}"
                        LogUtils.e("readcard", errorMsg)
                        notifyReadState(StatusCode.READCARD_READING.code, "扇区数据为空或全0，重试中")
                    } else {
                        val msgReq = ReadCardUtils.socketCmd(sectorIndex, requestData!!)
                        SdkMessageQueue.instance.enqueue(msgReq!!)
                        val result1 = SdkMessageQueue.instance.awaitDecodeResult()
                        // On success the loop goes straight to the next sector, skipping the
                        // clearPendingMessages call below.
                        if (result1.first) {
                            continue
                        }
                        readingSectors = false
                        notifyReadState(
                            StatusCode.READCARD_READING.code,
                            result1.second.ifEmpty { "解码异常，重试中" })
                    }

                    // Reached only after a blank sector or a decode failure; both have already
                    // cleared readingSectors.
                    clearPendingMessages(true)
                } catch (e: Exception) {
                    val msg = "---------------------------服务器解码异常:${sectorIndex + 1}"
                    LogUtils.e("readcard", msg)
                    notifyReadState(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
                    readingSectors = false
                    clearPendingMessages(true)
                }
            }
        }
    }

    /**
     * 发送合并后的全扇区数据
     */
    fun sendAllSectorData() {
        // Does nothing unless a sector read is in progress. Sectors 3 to 5 must be non-null; if
        // one is null, the exception is handled like a server error.
        if (readingSectors) {
            try {
                val noFinger = BytesUtils.isByteArrayAllZero(fingerData)
                // Packet layout: two 0xBB bytes, four encoded lengths (two zero bytes stand in for
                // a missing fingerprint), the sector 3, 4 and 5 bytes, the fingerprint bytes if
                // present, then an XOR checksum over all of it.
                var payload = byteArrayOf(0xBB.toByte(), 0xBB.toByte())
                payload += ApduCommand.encodeLength(sector3Data!!.size)
                payload += ApduCommand.encodeLength(sector4Data!!.size)
                payload += ApduCommand.encodeLength(sector5Data!!.size)
                if (!noFinger) {
                    payload += ApduCommand.encodeLength(fingerData!!.size)
                } else {
                    LogUtils.i("readcard", "无指纹信息 -- ")
                    payload += byteArrayOf(0x00, 0x00)
                }
                payload += sector3Data!!
                payload += sector4Data!!
                payload += sector5Data!!
                if (!noFinger) {
                    payload += fingerData!!
                }
                val checksum = ApduCommand.xorChecksum(payload)
                val sendData = payload + checksum
                LogUtils.i(
                    "readcard",
                    "--- LastAllData --- " + "合并数据包发送 Len: " + sendData.size + ", 异或值：" + checksum.toInt()
                )
                // Command 8 carries the merged packet. The acknowledgement wait has a 2000 ms
                // timer and the card wait has 3000 ms.
                val msgReq = ReadCardUtils.socketCmd(8, sendData)
                SdkMessageQueue.instance.enqueue(msgReq!!)
                handler.sendEmptyMessageDelayed(1002, 2000)
                // 解码
                val result = SdkMessageQueue.instance.awaitDecodeResult()
                handler.removeMessages(1002)
                if (!result.first) {
                    LogUtils.i("readcard", "---------------------------服务器  解码异常:7 ")
                    notifyReadState(StatusCode.READCARD_READING.code, result.second ?: "解码异常，重试中")
                    return clearPendingMessages(true)
                }
                handler.sendEmptyMessageDelayed(1002, 3000)
                val idCard: IdCardData? = SdkMessageQueue.instance.awaitIdCard()
                handler.removeMessages(1002)
                onIdCardDecoded(idCard)
            } catch (e: Exception) {
                LogUtils.e("readcard", "---------------------------服务器解码异常: 7")
                notifyReadState(
                    StatusCode.READCARD_READING.code,
                    "服务器 解码异常，重试中"
                )
                handler.removeMessages(1002)
                clearPendingMessages(true)
            }
        }
    }

    /**
     * No-op here; subclasses override the reader-control methods they support.
     */
    override fun readCardReleaseDestory() {
    }

    /**
     * socket 连接成功
     */
    override fun onSocketOK() {
        if (!tokenVerified) {
            val token = SpManager.token
            var loginResult: Pair<Boolean, String> = if (token.isEmpty()) {
                val loginMsg = RequestBuilder.buildLoginData(SpManager.deviceId)
                SdkMessageQueue.instance.enqueue(loginMsg)
                // 登录
                SdkMessageQueue.instance.awaitLogin()
            } else {
                Pair(true, "")
            }
            // A failed login ends the read as a failure and either retries or goes idle, depending
            // on keepAlive.
            if (!loginResult.first) {
                SdkMessageQueue.instance.clear()
                notifyReadState(StatusCode.READCARD_FAILE.code, "读卡失败，" + loginResult.second)
                if (!keepAlive) {
                    onRetry()
                } else {
                    idle = true
                }
                return
            }
        }
        socketOkTime = SystemClock.elapsedRealtime()
        onReadReady()
    }

    /**
     * socket 接收失败
     */
    override fun onSocketReadError() {
        // Only reports the state; unlike a write error or a disconnect, it does not clear pending
        // handler messages.
        notifyReadState(StatusCode.READCARD_READING.code, "socket读取失败")
    }

    /**
     * socket 发送失败
     */
    override fun onSocketWriteError() {
        notifyReadState(StatusCode.READCARD_READING.code, "socket写入失败,重试中")
        clearPendingMessages(true)
    }

    /**
     * 服务器连接断开
     */
    override fun onSocketError(type: Int) {
        notifyReadState(StatusCode.READCARD_READING.code, "服务连接失败,重试中")
        clearPendingMessages(true)
    }

    override fun getBLEVoltage(callBack: (String) -> Unit) {
    }

    @Throws(UnsupportedEncodingException::class)
    override fun changeBleName(name: String, callBack: (Boolean, String) -> Unit) {
    }

    override fun closeOrOpenAutoFindCard(isEnable: Boolean) {
    }

    override fun stopReader() {
    }

    override fun initReaderWithIp(
        context: Context,
        appid: String,
        ip: String,
        port: Int,
        initListener: InitListener
    ) {
        // Delegates to CardReader's shared initReaderWithIp with the context, appid, ip and
        // listener.
        CardReader.ReaderFacade.initReaderWithIp(context, appid, ip, initListener)
    }

    override fun checkFP(retryCount: Byte, timeoutMillis: Long) {
    }

    override fun initReader(
        context: Context,
        appid: String,
        device: File,
        mode: Int,
        ip: String,
        port: Int,
        initListener: InitListener
    ) {
        CardReader.ReaderFacade.initReader(context, appid, device, ip, initListener)
    }

    override fun sendApduAsync(
        byteArray: ByteArray,
        readCardListener: ReadCardListener,
        intent: Intent?
    ) {
    }

    override fun resetReader() {
    }

    override fun sendAPDUWithReturn(apdu: ByteArray, cmdId: Int): ByteArray? {
        // No-op defaults: no response, not ready, empty transceive reply.
        return null
    }

    override fun sendApduWithIntent(
        byteArray: ByteArray,
        readCardListener: ReadCardListener,
        intent: Intent?
    ) {
    }

    override fun readCardStop() {
    }

    override fun isReaderReady(): Boolean {
        return false
    }

    override fun transceive(data: ByteArray): ByteArray {
        return ByteArray(0)
    }

    override fun disableReader() {
    }

    override fun closeReader() {
    }

    override fun sendApduRaw(
        byteArray: ByteArray,
        readCardListener: ReadCardListener,
        intent: Intent?
    ) {
    }

    override fun startReadCardWithIntent(
        context: Context,
        intent: Intent,
        readCardListener: ReadCardListener
    ) {
        CardReader.ReaderFacade.startReadCardWithIntent(context, intent, readCardListener)
    }

    override fun startCardDetect(context: Context, readCardListener: ReadCardListener) {
        CardReader.ReaderFacade.startCardDetect(context, readCardListener)
    }

    override fun startCardRead(context: Context, readCardListener: ReadCardListener) {
        CardReader.ReaderFacade.startCardRead(context, readCardListener)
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

    /**
     * True only when the configured hardware number starts with "F4".
     */
    fun isF4Hardware(): Boolean {
        return Constant.hardwareNumber.startsWith("F4")
    }

    /**
     * 处理服务器解码得到的身份证数据
     */
    fun onIdCardDecoded(idCard: IdCardData?) {
        try {
            if (idCard == null) {
                LogUtils.i("readcard", "---------------------------服务器解码异常:")
                notifyReadState(
                    StatusCode.READCARD_READING.code,
                    "服务器解码异常,重试中"
                )
                clearPendingMessages(true)
                return
            }
            this.idCardData = idCard
            idCardData!!.dn = dn
            // For example, startTime 1000 and current time 2500 give a distime of 1500 ms.
            idCardData!!.distime = SystemClock.elapsedRealtime() - startTime
            // Asynchronous mode needs both the Constant flag and a true NativeUtils.isKey().
            val isAsyn: Boolean = Constant.isAsyn && NativeUtils.isKey()
            if (isAsyn) {
                decodeStartTime = SystemClock.elapsedRealtime()
                SdkMessageQueue.instance.clear()
                // Without a requestId, the caller could not match the later asynchronous result,
                // so the read fails and the cached card is dropped.
                if (TextUtils.isEmpty(if (idCardData == null) "" else idCardData!!.requestId)) {
                    idCardData = null
                    notifyReadState(
                        StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg
                    )
                } else {
                    notifyReadState(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                    val bundle = Bundle()
                    bundle.putBoolean("isSuccess", true)
                    bundle.putString("msg", StatusCode.READCARD_SUCCESS.msg)
                    val tempReqId = idCardData?.requestId ?: ""
                    bundle.putString("requestId", tempReqId)
                    // 告知主线程读卡成功
                    val msgApp = Message.obtain()
                    msgApp.what = 1006
                    msgApp.data = bundle
                    handler.sendMessage(msgApp)
                    onReadComplete()
                    LogUtils.i("readcard", "解码完成：")
                }
            } else {
                idCardData!!.uuid = uuid
                if (!idCardData!!.image.isNullOrEmpty()) {
                    // Server-decoded image types go through getBitmapNoDecode; other image types
                    // go through getBitmap.
                    val bitmap: Bitmap? = if (Constant.decodeImageType == DecodeImageType.SERVER_DECODE ||
                        Constant.decodeImageType == DecodeImageType.SERVER_DECODE_FINGER
                    ) {
                        ImageUtil.getBitmapNoDecode(idCardData!!.image)
                    } else {
                        ImageUtil.getBitmap(idCardData!!.image)
                    }
                    idCardData!!.bitmap = bitmap
                } else {
                    idCardData!!.bitmap = null
                }
                decodeStartTime = SystemClock.elapsedRealtime()
                SdkMessageQueue.instance.clear()
                // A missing bitmap fails the read unless the configured type expects no image.
                if (Constant.decodeImageType != DecodeImageType.NO_IMAGE
                    && idCardData!!.bitmap == null
                ) {
                    idCardData = null
                    notifyReadState(
                        StatusCode.READCARD_FAILE.code,
                        "读卡失败，照片解析错误"
                    )
                } else {
                    notifyReadState(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                    if (idCardData?.fingerPrint?.isNotEmpty() == true) {
                        // Converts the raw fingerprint bytes before the main thread hands the card
                        // to the listener.
                        idCardData!!.fingerPrintData = ApduCommand.encodeFingerprint(idCardData!!.fingerPrint)
                    }
                    // 告知主线程读卡成功
                    handler.sendEmptyMessage(1001)
                    onReadComplete()
                    LogUtils.i("readcard", "解码完成：")
                }
            }
            // Runs after both the success and failure branches above; a null card returns early
            // and skips it.
            if (!keepAlive) {
                onRetry()
            } else {
                idle = true
            }
        } catch (e: Exception) {
            // Any exception while building the result is reported as a failure that includes the
            // socket system code.
            SdkMessageQueue.instance.clear()
            notifyReadState(
                StatusCode.READCARD_FAILE.code,
                "读卡失败" + StatusCode.SOCKET_SYS_CODE.code
            )
            if (!keepAlive) {
                onRetry()
            } else {
                idle = true
            }
        }
    }

    /**
     * Re-sends pendingRequest and acts on the reply. A card in the reply goes to onIdCardDecoded.
     * A token-expired, busy or timeout message only ends this attempt. Any other failure ends the
     * read. Success without a card is passed to the onSocketDataReceived hook.
     */
    fun processRemoteResult() {
        try {
            LogUtils.i("readcard", "当前解码进度===========================0===========================")
            if (!TextUtils.isEmpty(pendingRequest)) {
                LogUtils.i("readcard", "当前解码进度===========================1===========================")
                SdkMessageQueue.instance.enqueue(pendingRequest!!)
                // 2000 ms timer; message 1003 cancels the decode if the remote result is late.
                handler.sendEmptyMessageDelayed(1003, 2000)
                val result = SdkMessageQueue.instance.awaitRemoteResult()
                handler.removeMessages(1003)
                if (result == null) {
                    LogUtils.i("readcard", "---------------------------服务器  解码异常:1")
                    notifyReadState(StatusCode.READCARD_READING.code, "服务器解码异常，重试中")
                    return clearPendingMessages(true)
                }
                val idcardData = result.idCard
                if (idcardData != null) {
                    onIdCardDecoded(idcardData)
                    return
                }
                // Transient server errors skip the failure callback, so the read remains in the
                // retrying state.
                if (!result.success) {
                    if (isTokenExpired(result.msg) ||
                        isBusy(result.msg) ||
                        isOutTime(result.msg)
                    ) {
                        return clearPendingMessages(true)
                    }
                    SdkMessageQueue.instance.clear()
                    notifyReadState(StatusCode.READCARD_FAILE.code, "读卡失败，" + result.msg)
                    if (!keepAlive) {
                        onRetry()
                    } else {
                        idle = true
                    }
                    return
                }
                onSocketDataReceived(result)
            }
        } catch (e: Exception) {
            val msg = "---------------------------服务器解码异常:1"
            LogUtils.e("readcard", msg)
            notifyReadState(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            clearPendingMessages(true)
        }
    }

    /**
     * The base version removes the decode timers; state and result messages already posted are
     * still delivered.
     */
    open fun clearPendingMessages(bool: Boolean) {
        handler.removeMessages(1002)
        handler.removeMessages(1003)
    }

    /**
     * Hook that reads one sector into the matching cached field; the base version does nothing.
     */
    open fun onSectorRead(sectorIndex: Int) {}

    open fun onReadComplete() {}

    override fun onSocketDataReceived(data: RepSocketData?) {}

    open fun onRetry() {}

    /**
     * Posts a 1005 message, so the listener sees the state on the main thread after any messages
     * already queued.
     */
    open fun notifyReadState(code: Int, message: String) {
        LogUtils.i(tag, "------------状态信息：" + message)
        val msgReq = Message.obtain()
        msgReq.what = 1005
        val bundle = Bundle()
        bundle.putInt("code", code)
        bundle.putString("str", message)
        msgReq.data = bundle
        handler.sendMessage(msgReq)
    }

    open fun onReadReady() {}

    /**
     * A sector is ready when its cached bytes are not all zero and exactly match the expected
     * length from LocalCmd.CMD_READ_LENGTH. The fingerprint sector is also ready when it is
     * non-empty but all zero, which marks a card without fingerprints. Unknown indices are never
     * ready.
     */
    fun isSectorReady(sector: Int): Boolean {
        val len = LocalCmd.CMD_READ_LENGTH[sector]
        return when (sector) {
            3 -> sector3Data != null
                    && !BytesUtils.isByteArrayAllZero(sector3Data)
                    && sector3Data?.size == len

            4 -> sector4Data != null
                    && !BytesUtils.isByteArrayAllZero(sector4Data)
                    && sector4Data?.size == len

            5 -> sector5Data != null
                    && !BytesUtils.isByteArrayAllZero(sector5Data)
                    && sector5Data?.size == len

            6 -> fingerData != null
                    && (fingerData?.size == len
                    || (fingerData?.isNotEmpty() == true
                    && BytesUtils.isByteArrayAllZero(fingerData)))

            else -> {
                false
            }
        }
    }

    /**
     * Needs USB mode. It first sends the IC find-card command, and a reply whose first two bytes
     * match cmd_ic_OK counts as a found card. It then sends 0x20 followed by the key, and a reply
     * starting 0x20 0x00 means the key was accepted. Each failure posts its state messages in the
     * order written before returning false.
     */
    fun authenticateM1Key(keyArray: ByteArray): Boolean {
        if (!Constant.OPEN_USB) {
            notifyReadState(
                StatusCode.M1_PSW_FAIL.code, StatusCode.USB_NOINTERFACE_CODE.msg
            )
            return false
        }
        UsbHidDevice.instance.usbWriteMsg(LocalCmd.Cmd_ic)
        val byteServer = UsbHidDevice.instance.usbReadMsg(64)
        if (byteServer != null && byteServer[0] == LocalCmd.Cmd_ic_OK[0] && byteServer[1] == LocalCmd.Cmd_ic_OK[1]) {
            notifyReadState(
                StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg
            )
            UsbHidDevice.instance.usbWriteMsg(
                byteArrayOf(0x20.toByte()) + keyArray
            )
            // Replies are read as 64-byte reports; only the first two bytes are checked.
            val serverData = UsbHidDevice.instance.usbReadMsg(64)
            if (serverData != null && serverData[0] == 0x20.toByte() && serverData[1] == 0x00.toByte()) {
                return true
            }
            LogUtils.e("密钥返回：" + BytesUtils.bytesToHexString(serverData))
            notifyReadState(
                StatusCode.M1_PSW_FAIL.code, StatusCode.M1_PSW_FAIL.msg
            )
            notifyReadState(StatusCode.READCARD_FAILE.code, "密钥错误")
            return false
        } else {
            notifyReadState(
                StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg
            )
            notifyReadState(
                StatusCode.M1_PSW_FAIL.code, StatusCode.M1_PSW_FAIL.msg
            )
            notifyReadState(
                StatusCode.READCARD_FAILE.code, StatusCode.FIND_CARD_FAIL.msg
            )
            return false
        }
    }
}
