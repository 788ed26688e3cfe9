package app.sdk.reader.base

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.card.reader.BaseCardReader
import com.vallerex.bean.EPassportData
import com.vallerex.bean.SDKMsgBean
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.MsgTypeEnums
import com.vallerex.enums.StatusCode
import com.vallerex.listener.ReadCardListener
import com.vallerex.utils.ImageUtil
import com.vallerex.utils.JsonUtils
import com.vallerex.utils.LogUtils
import draraTra.draraTra.readcard.RequestBuilder
import draraTra.draraTra.readcard.SdkMessageQueue
import java.util.concurrent.Future

/**
 * Base of the passport readers. A read opens a decode-server session (ReadTask); once logged in,
 * the subclass's startReadTask runs decodePassport, in which the server drives the chip through the
 * subclass's ApduTransceiver (BAC with the document number and dates, then the data groups) and
 * ends with the passport's data.
 */
abstract class BasePassportReader : BaseCardReader() {

    interface ApduTransceiver {
        fun transceive(byteArray: ByteArray, timeout: Int): ByteArray?
    }

    /** Opens the session for the reader; with relogin the stored token is dropped first. */
    class ReadTask(private val reader: BasePassportReader, private val relogin: Boolean) : Runnable {
        override fun run() {
            if (reader.readStopped) return
            if (relogin) SpManager.token = ""
            SdkMessageQueue.instance.register(reader)
        }
    }

    @Volatile
    var readStopped = false

    @Volatile
    var readTask: Future<*>? = null

    var passportData: EPassportData? = null

    /** The listener of the current read; states go to it through the base's handler. */
    var readListener: ReadCardListener?
        get() = listener
        set(value) {
            listener = value
        }

    /** Hands the passport to the listener on the main thread (message 1001). */
    val mainHandler = Handler(Looper.getMainLooper()) { msg ->
        if (msg.what == 1001) passportData?.let { readListener?.onReadPassportSuccess(it) }
        true
    }

    private var documentNumber = ""
    private var dateOfBirth = ""
    private var dateOfExpiry = ""

    fun setDocumentNumber(value: String) {
        documentNumber = value
    }

    fun setDateOfBirth(value: String) {
        dateOfBirth = value
    }

    fun setDateOfExpiry(value: String) {
        dateOfExpiry = value
    }

    fun getDocumentNumber(): String = documentNumber

    fun getDateOfBirth(): String = dateOfBirth

    fun getDateOfExpiry(): String = dateOfExpiry

    fun sendStatus(code: Int, msg: String) = notifyReadState(code, msg)

    open fun isFinished(): Boolean = readStopped

    /** Reads the chip, once the decode-server session is up. */
    abstract fun startReadTask()

    /** The session is logged in. */
    override fun onReadReady() {
        startReadTask()
    }

    override fun readCardStop() {
        readStopped = true
        SdkMessageQueue.instance.clear()
    }

    /**
     * The relay: asks the server to read the passport with the access data, answers each APDU it
     * sends with the chip's reply, and ends with its result (at most 20 s).
     */
    fun decodePassport(transceiver: ApduTransceiver) {
        val queue = SdkMessageQueue.instance
        sendStatus(StatusCode.READCARD_START.code, "读取护照中...")
        queue.enqueue(message(MsgTypeEnums.startEpassport, hashMapOf(
            "documentNumberStr" to documentNumber,
            "dateOfBirthStr" to dateOfBirth,
            "dateOfExpiryStr" to dateOfExpiry,
            "isPassportPhoto" to Constant.isPassportPhoto,
            "decodePhotoType" to 2
        )))
        val deadline = SystemClock.elapsedRealtime() + 20000
        var failure = "读卡失败"
        while (!readStopped && SystemClock.elapsedRealtime() < deadline) {
            val raw = queue.poll() ?: continue
            val msg = try {
                JsonUtils.gson.fromJson(raw, SDKMsgBean::class.java)
            } catch (e: Exception) {
                null
            } ?: continue
            when (msg.type) {
                MsgTypeEnums.sendApdu.typeName -> queue.enqueue(message(MsgTypeEnums.apduResponse, hashMapOf(
                    "uid" to msg.uid, "data" to msg.data?.let { transceiver.transceive(it, 256) })))
                MsgTypeEnums.startEPassportImage2.typeName -> queue.enqueue(message(MsgTypeEnums.apduResponseMulti, hashMapOf(
                    "uid" to msg.uid, "dataMulti" to msg.dataMulti.orEmpty().map { transceiver.transceive(it, 256) })))
                MsgTypeEnums.resultOk.typeName -> {
                    val data = JsonUtils.gson.fromJson(msg.msg, EPassportData::class.java)
                    data.duration = SystemClock.elapsedRealtime() - startTime
                    if (Constant.isPassportPhoto) data.headBitmap = ImageUtil.getBitmapNoDecode(data.image)
                    passportData = data
                    sendStatus(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                    mainHandler.sendEmptyMessage(1001)
                    return
                }
                MsgTypeEnums.resultFail.typeName -> {
                    failure = "读卡失败，" + msg.msg
                    break
                }
            }
        }
        LogUtils.e("passport", failure)
        if (!readStopped) sendStatus(StatusCode.READCARD_FAILE.code, failure)
    }

    private fun message(type: MsgTypeEnums, fields: HashMap<String, Any?>): String {
        fields["type"] = type.typeName
        fields["token"] = SpManager.token
        RequestBuilder.getCardPrefix()?.let { fields["sdkCode"] = it }
        return JsonUtils.gson.toJson(fields)
    }

}
