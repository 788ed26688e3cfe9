/*
 * Runs passport recognition through a camera scan activity, gated by a login token from a
 * message-queue session, and reports progress to a ReadCardListener on the main thread.
 * startReadPassport starts beginTask, which submits work to a single-thread executor; that work either
 * reuses a token set within the last five minutes and calls onSocketOK directly, or clears the
 * token and registers this object with SdkMessageQueue. onSocketOK logs in when no token is held,
 * then posts the camera activity to the main looper and turns its JSON result into passportData.
 * Every status passes through sendStatus and mainHandler, so listener callbacks always run on the
 * main thread. initReaderWithIp must run first because it sets mContext, which onSocketOK reads.
 */
package app.ocr.passport

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.text.TextUtils
import app.card.reader.CardReader
import cn.mtjsoft.ocr_android.ScanningManager
import cn.mtjsoft.ocr_android.config.Config
import cn.mtjsoft.ocr_android.enums.ScanTypeEnum
import cn.mtjsoft.ocr_android.interfaces.ScanResultListener
import com.vallerex.bean.EPassportData
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.SocketDataListener
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import draraTra.draraTra.readcard.RequestBuilder
import draraTra.draraTra.readcard.SdkMessageQueue
import java.util.concurrent.Executors
import java.util.concurrent.Future
import org.json.JSONObject

class OcrPassportManager : SocketDataListener, CardReader {

    private val logTag = "OcrPassportManager"
    private lateinit var mContext: Context
    var passportData: EPassportData? = null
    var readCardListener: ReadCardListener? = null
    /**
     * A single worker thread means read tasks run one at a time, and the blocking login dequeue in
     * onSocketOK never runs on the main thread when reached from a task.
     */
    private val executor = Executors.newSingleThreadExecutor()
    @Volatile
    private var running = true
    @Volatile
    private var readTask: Future<*>? = null
    /**
     * Wall-clock time of the last successful onSocketOK. It is refreshed on every success,
     * including when the token was reused, so a token used every few minutes keeps passing the
     * five-minute check.
     */
    private var tokenTimeMillis:Long =0L

    init {
        // Constructing any instance overwrites the shared read-card type that other code reads
        // from Constant.
        Constant.READCARD_TYPE =ReadCardType.OCR_PASSPORT
    }
    /**
     * Dispatches by msg.what. 1005 carries a code and a string from sendStatus, and 1002 or 1003
     * clear the SDK queue. Returning false lets the Handler's own handleMessage run as well.
     */
    private val mainHandler = Handler(Looper.getMainLooper()) { msg ->
        when (msg.what) {
            1001 -> passportData?.let { readCardListener?.onReadPassportSuccess(it) }
            1002, 1003 -> {
                LogUtils.i(logTag, "读卡关闭")
                SdkMessageQueue.instance.clear()
            }
            1005 -> {
                val code = msg.data.getInt("code")
                val str = msg.data.getString("str")
                // The safe call drops the status when no listener is set. The !! holds for 1005
                // messages built by sendStatus, which always put a non-null string.
                readCardListener?.onReadCardState(code, str!!)
            }
        }
        false
    }

    /**
     * 发送状态
     */
    private fun sendStatus(code: Int, str: String) {
        LogUtils.i(logTag, "------------状态信息：$str")
        val msg = Message.obtain()
        msg.what = 1005
        val bundle = Bundle()
        bundle.putInt("code", code)
        bundle.putString("str", str)
        msg.data = bundle
        // Posting instead of calling the listener directly means statuses raised on the executor
        // thread or in scan callbacks arrive on the main thread, in the order they were sent.
        mainHandler.sendMessage(msg)
    }
    private fun beginTask() {
        try {
            running = false
            LogUtils.i(logTag, "开启任务")
            if (!running) scheduleReadTask(isSocketIPChange = false)
        } catch (e: Exception) {
            SdkMessageQueue.instance.clear()
            sendStatus(StatusCode.READCARD_FAILE.code, StatusCode.UNKONW_ERROR.msg + StatusCode.UNKONW_ERROR.code)
        }
    }

    private fun scheduleReadTask(isSocketIPChange: Boolean) {
        // cancel(true) interrupts an unfinished earlier task so that a retry does not run beside
        // it, and the queue is cleared before the new task is submitted.
        readTask?.takeIf { !it.isDone }?.cancel(true)
        SdkMessageQueue.instance.clear()
        if(!isSocketIPChange){
            SystemClock.elapsedRealtime()
        }
        readTask = executor.submit(Runnable {
            try {
                // 令牌五分钟内有效则直接识别，否则重新登录
                if (SpManager.token != "" && System.currentTimeMillis() - tokenTimeMillis <= 60 * 5 * 1000) {
                    onSocketOK()
                } else {
                    SpManager.token = ""
                    // Registering passes this object to SdkMessageQueue as its SocketDataListener,
                    // so the socket callbacks below are the route back into onSocketOK and the
                    // retry methods.
                    SdkMessageQueue.instance.register(this@OcrPassportManager)
                }

            } catch (e: Exception) {
                sendStatus(StatusCode.READCARD_FAILE.code, "未知异常" + e.message)
                LogUtils.e(logTag, "未知异常" + e.message)
            }
        })
    }
    /**
     * Each socket failure reports an in-progress state rather than a failure, then schedules a new
     * task; the stale token check decides whether that task logs in again.
     */
    override fun onSocketError(type: Int) {
        sendStatus(StatusCode.READCARD_READING.code, "socket异常,重试中")
        scheduleReadTask(isSocketIPChange = true)
    }

    override fun onSocketOK() {
        // With no token, a login request built from the stored device id is enqueued and the
        // response is taken synchronously from dequeue. Its first element is the success flag and
        // its second is the error text used below.
        val response = if (SpManager.token.isEmpty()) {
            SdkMessageQueue.instance
                .enqueue(RequestBuilder.buildLoginData(SpManager.deviceId, ""))
            SdkMessageQueue.instance.awaitLogin()
        } else {
            Pair(true, "")
        }

        if (response.first) {  // first -> 是否成功
            tokenTimeMillis =System.currentTimeMillis()
            // The scan activity is opened on the main thread, and mContext is the application
            // context stored by initReaderWithIp.
            mainHandler.post {
                ScanningManager.getInstance().openCamera1Activity(
                    mContext,
                    Config(
                        false,
                        ScanTypeEnum.PASSPORT_ALL,
                        Constant.cameraId,
                        Constant.displayOrientation,
                        true,
                        object : ScanResultListener {
                            override fun onSuccessListener(result: String?, bitmap: Bitmap?) {
                                try {
                                    // A null or empty result counts as a failed scan and clears
                                    // any earlier passportData.
                                    if (result.isNullOrEmpty()) {
                                        passportData = null
                                        sendStatus(StatusCode.READCARD_FAILE.code, "识别失败")
                                        return
                                    }

                                    // JSONObject throws on text that is not a JSON object, and the
                                    // catch below handles that. optString supplies "" for any
                                    // missing field, so a partial result still produces an
                                    // EPassportData.
                                    val obj = JSONObject(result)
                                    val documentNumberStr = obj.optString("documentNumber", "")
                                    val dateOfBirthStr = obj.optString("dateOfBirth", "")
                                    val dateOfExpiryStr = obj.optString("dateOfExpiry", "")
                                    val nationalityStr = obj.optString("nationality", "")
                                    val primaryIdentifierStr = obj.optString("primaryIdentifier", "")
                                    val secondaryIdentifierStr = obj.optString("secondaryIdentifier", "")
                                    val genderStr = obj.optString("gender", "")

                                    passportData = EPassportData(
                                        null,
                                        primaryIdentifierStr,
                                        secondaryIdentifierStr,
                                        genderStr,
                                        dateOfBirthStr,
                                        nationalityStr,
                                        dateOfExpiryStr,
                                        documentNumberStr
                                    )
                                    passportData?.headBitmap =bitmap
                                    SdkMessageQueue.instance.clear()
                                    sendStatus(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                                    // The success status is queued before message 1001, so the
                                    // listener sees the success code before the handler reaches
                                    // 1001.
                                    mainHandler.sendEmptyMessage(1001)

                                } catch (e: Exception) {
                                    passportData = null
                                    LogUtils.e(logTag, "解码异常:${1} ---> ${e.message}")
                                    sendStatus(StatusCode.READCARD_FAILE.code, "解码异常")
                                }
                            }
                            override fun onFailureListener(error: String) {
                                sendStatus(StatusCode.READCARD_FAILE.code, "失败，${error}")
                            }
                        }
                    )
                )
            }

        } else {
            // When login fails, the queue is cleared and no camera is opened, so this read ends
            // with only the failure status.
            SdkMessageQueue.instance.clear()
            sendStatus(StatusCode.READCARD_FAILE.code, "失败，" + response.second)
        }
    }

    override fun onSocketReadError() {
        sendStatus(StatusCode.READCARD_READING.code, "socket读取异常")
        scheduleReadTask(isSocketIPChange = true)
    }

    override fun onSocketWriteError() {
        sendStatus(StatusCode.READCARD_READING.code, "socket写入异常,重试中")
        scheduleReadTask(isSocketIPChange = true)
    }

    /**
     * The BLE, APDU and reader-lifecycle members of CardReader do no work in this reader;
     * sendAPDUWithReturn always returns null.
     */
    override fun changeBleName(name: String, callBack: (result: Boolean, message: String) -> Unit) {
    }

    override fun getBLEVoltage(callBack: (message: String) -> Unit) {
    }

    override fun sendApduWithIntent(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {
    }

    override fun sendApduRaw(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {
    }

    override fun sendApduAsync(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {
    }

    override fun sendAPDUWithReturn(apdu: ByteArray, option: Int): ByteArray? {
        return null
    }

    override fun initReaderWithIp(context: Context, appid: String, ip: String, port: Int, initListener: InitListener) {
        mContext = context.applicationContext
        val deviceId = DevicesUtils.getDeviceId(context)
        // An empty device id yields ININ_FAILE and stores nothing. Otherwise the ip and port are
        // saved only when ip is non-empty and port is non-zero, and earlier values are kept in any
        // other case.
        val code = if (TextUtils.isEmpty(deviceId)) {
            StatusCode.ININ_FAILE
        } else {
            if (ip.isNotEmpty() && port != 0) {
                Constant.SOCKETIP = ip
                Constant.PORT = port
                SpManager.serviceIp = ip
                SpManager.servicePort = port
            }
            // Clearing the token makes the next read log in again with the new identity.
            SpManager.token = ""
            // Example: appid "a1" with device id "d9" gives SNH "a1&nfc&d9".
            Constant.SNH = appid + "&nfc&" + deviceId
            SpManager.SNH = Constant.SNH
            SpManager.appid = appid
            SpManager.deviceId = deviceId
            StatusCode.ININ_OK
        }
        // The result is delivered synchronously on the calling thread, before initReaderWithIp returns.
        initListener.onResponse(code.code)
    }

    override fun startReadPassport(
        context: Context,
        intent: Intent,
        documentNumberStr: String,
        dateOfBirthStr: String,
        dateOfExpiryStr: String,
        readCardListener: ReadCardListener
    ) {
        // The document number and dates are passed only to super; recognition here comes from the
        // camera scan, not from these arguments.
        CardReader.ReaderFacade.startReadPassport(context, intent, documentNumberStr, dateOfBirthStr, dateOfExpiryStr, readCardListener)
        this.readCardListener = readCardListener
        try {
            beginTask()
        } catch (e: Exception) {
            // This catch reports to the listener passed in as a parameter, while statuses raised
            // inside the task go to the readCardListener property through sendStatus.
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, e.message)
        }
    }

    override fun resetReader() {
    }

    override fun closeReader() {
    }

    override fun stopReader() {
    }

    override fun disableReader() {
    }

    /**
     * This reader always reports that it is not connected, because it drives a camera rather than
     * a card reader.
     */
    override fun isReaderReady(): Boolean {
        return false
    }

    override fun checkFP(code: Byte, time: Long) {
    }

    override fun closeOrOpenAutoFindCard(open: Boolean) {
    }

    override fun readCardReleaseDestory() {
    }

    override fun readCardStop() {
    }

    override fun startCardRead(ctx: Context, readCardListener: ReadCardListener) {
    }

    override fun startCardDetect(ctx: Context, readCardListener: ReadCardListener) {
    }

    override fun startReadCardWithIntent(ctx: Context, intent: Intent, listener: ReadCardListener) {
    }

    override fun initReader(ctx: Context, userid: String, dir: java.io.File, outtime: Int, ip: String, port: Int, initListener: InitListener) {
    }

}
