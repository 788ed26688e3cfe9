/*
 * Polls a second-generation ID card through a serial SAM module in a loop. `initReader` records
 * the serial path and fills the expected select-response template. `startCardRead` stores the
 * listener and submits an attempt to a single-thread executor. Each attempt runs the find, select
 * and read exchanges through the native library and posts status and results to a main-looper
 * handler, which calls the listener. Every attempt ends by asking the handler to schedule another
 * one after `FIND_INTERVAL`, so the loop runs only while `Constant.OPEN_SERIALPORT` is true and
 * `destroyed` is false.
 */
package card.reader.samserial

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.card.reader.CardReader
import reader.sam.ApduCommand
import com.vallerex.bean.IdCardData
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import com.vallerex.utils.TurnsUtils
import com.reader.idCardUartDevice.JniReturnData
import com.reader.idCardUartDevice.publicSecurityIDCardLib
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * 串口/SAM 读取电子身份证。
 *
 * - [readCardStop] 停止寻卡并移除监听。
 * - [readCardReleaseDestory] 关闭串口寻卡。
 */
class SerialIdCardReader : CardReader {

    // ----------------------------------------------------------------------------------------
    // region 常量与硬件资源
    // ================= 常量定义 =================
    private companion object {
        /**
         * Delay in milliseconds between the end of one attempt and the next scheduling. For
         * example, if an attempt's exchanges take 200 ms, a new attempt starts about every 800 ms.
         */
        const val FIND_INTERVAL = 600L                     // 寻卡间隔
        const val READ_MESSAGE_START_FIND_ID_CARD = 1001   // 再次寻卡
        const val READ_MESSAGE_CODE_UPDATE_IDCARD = 1002   // 身份证读取成功
        const val READ_MESSAGE_CODE_UPDATE_MO = 1003       // IC 卡读取成功
        const val READ_MESSAGE_UPDATE_STATUS = 1005        // 状态回调
    }
    // endregion
    // ----------------------------------------------------------------------------------------

    // ----------------------------------------------------------------------------------------
    // region 常量与硬件资源
    // ================= 硬件相关实例 =================
    init {
        // Runs on every construction and overwrites a global setting shared with other code
        // reading `Constant`.
        Constant.READCARD_TYPE = ReadCardType.SAM_SERIALPORT_L550
    }

    /**
     * One worker thread, so attempts submitted here run one at a time and their exchanges on
     * `pathname` do not interleave.
     */
    private val executor = Executors.newSingleThreadExecutor()   // 执行寻卡的单线程池
    /**
     * Written by `scheduleFindCard`, which is reached both from `startCardRead` and from the
     * main-looper handler.
     */
    @Volatile
    private var findTask: Future<*>? = null                      // 当前寻卡任务
    private var destroyed = false                                // 是否已停止寻卡；readCardStop 置 true，startCardRead 置 false
    private var readCallBack: ReadCardListener? = null           // 当前上层监听
    private var idCardData: IdCardData? = null                   // 读到的身份证数据
    private val idCardLib = publicSecurityIDCardLib()            // IDCard底层库封装
    /**
     * Replaced by the absolute path of the device given to `initReader` when that file exists;
     * every exchange in an attempt uses it.
     */
    private var pathname: String = "/dev/ttyS3"                  // 当前串口路径
    // endregion
    // ----------------------------------------------------------------------------------------


    // ----------------------------------------------------------------------------------------
    // region 基础连接接口
    // ================= 连接相关 =================
    override fun initReaderWithIp(
        context: Context,
        appid: String,
        ip: String,
        port: Int,
        initListener: InitListener
    ) {
        CardReader.ReaderFacade.initReaderWithIp(context, appid, ip, initListener)
    }

    override fun initReader(
        context: Context,
        appid: String,
        device: File,
        type: Int,
        ip: String,
        port: Int,
        initListener: InitListener
    ) {
        // Delegates to the facade before doing the serial-specific checks below.
        CardReader.ReaderFacade.initReader(context, appid, device, ip, initListener)

        // On a missing device the method returns before `OPEN_SERIALPORT` is set and before the
        // template is filled, so a later `scheduleFindCard` returns without starting anything.
        if (!device.exists()) {
            initListener.onResponse(StatusCode.ININ_FAILE.code)
            return
        }
        pathname = device.absolutePath
        val deviceId = DevicesUtils.getDeviceId(context)
        Constant.SNH = deviceId
        Constant.OPEN_SERIALPORT = true
        SpManager.hardwareNumber = ""
        initListener.onResponse(StatusCode.ININ_OK.code)
        // Only these indices are set; the other bytes stay 0. The select response must therefore
        // also carry zeros there, for example at index 5, because all 19 bytes are compared.
        expectedHeader[0] = 0xAA.toByte()
        expectedHeader[1] = 0xAA.toByte()
        expectedHeader[2] = 0xAA.toByte()
        expectedHeader[3] = 0x96.toByte()
        expectedHeader[4] = 0x69
        expectedHeader[6] = 0x0C
        expectedHeader[9] = 0x90.toByte()
        expectedHeader[18] = 0x9C.toByte()
    }
    // endregion
    // ----------------------------------------------------------------------------------------

    // ----------------------------------------------------------------------------------------
    // region 启动/停止/销毁
    // ================= 启动 / 停止 / 销毁 =================
    override fun startCardDetect(context: Context, readCardListener: ReadCardListener) {
        CardReader.ReaderFacade.startCardRead(context, readCardListener)
        // The listener is stored and `destroyed` is cleared before scheduling, because
        // `scheduleFindCard` returns early while `destroyed` is true.
        this.readCallBack = readCardListener
        this.destroyed = false
        // SG7908 机型需写入控制节点开启读卡
        if ("SG7908" == Build.MODEL) {
            writeControlFile(charArrayOf('1'))
        }
        // Starts nothing when `initReader` has not succeeded, since `OPEN_SERIALPORT` is still
        // false.
        scheduleFindCard()
    }

    override fun startCardRead(context: Context, readCardListener: ReadCardListener) {
        CardReader.ReaderFacade.startCardDetect(context, readCardListener)
    }

    override fun readCardStop() {
        // The pending re-find message is dropped, and the worker's finally block sees `destroyed`
        // and does not post another. An attempt already running still finishes, but with
        // `readCallBack` null its results reach no listener.
        destroyed = true
        readCallBack = null
        handler.removeCallbacksAndMessages(null)
    }

    override fun readCardReleaseDestory() {
        // Ends the loop through the same finally check. A re-find message still queued then
        // reaches `scheduleFindCard`, which returns on the cleared flag.
        Constant.OPEN_SERIALPORT = false
        // SG7908 机型需写入控制节点关闭读卡
        if ("SG7908" == Build.MODEL) {
            writeControlFile(charArrayOf('0'))
        }
    }
    // endregion
    // ----------------------------------------------------------------------------------------

    // ----------------------------------------------------------------------------------------
    // region 未实现接口
    // ================= 未实现接口 =================
    override fun isReaderReady(): Boolean {
        // Always reports not ready, whatever the loop state.
        return false
    }

    override fun stopReader() {
    }

    override fun resetReader() {

    }

    override fun disableReader() {
    }

    override fun closeReader() {
    }

    /**
     * Always returns null; this reader exchanges data only through the native library.
     */
    override fun sendAPDUWithReturn(
        apdu: ByteArray,
        timeout: Int
    ): ByteArray? = null

    override fun sendApduAsync(
        byteArray: ByteArray,
        readCardListener: ReadCardListener,
        intent: Intent?
    ) {
        // 串口模式下不使用
    }

    override fun sendApduWithIntent(
        byteArray: ByteArray,
        readCardListener: ReadCardListener,
        intent: Intent?
    ) {
        // 串口模式下不使用
    }

    override fun sendApduRaw(
        byteArray: ByteArray,
        readCardListener: ReadCardListener,
        intent: Intent?
    ) {
        // 串口模式下不使用
    }
    // endregion
    // ----------------------------------------------------------------------------------------

    // ----------------------------------------------------------------------------------------
    // region 扩展功能（蓝牙/FP/自动寻卡等）
    // ================= 扩展功能（蓝牙/FP/自动寻卡等） =================
    override fun changeBleName(name: String, callBack: (Boolean, String) -> Unit) {
    }

    override fun getBLEVoltage(callBack: (String) -> Unit) {
    }

    override fun closeOrOpenAutoFindCard(open: Boolean) {
    }

    override fun checkFP(fingerprint: Byte, blueType: Long) {
    }
    // endregion
    // ----------------------------------------------------------------------------------------

    // ----------------------------------------------------------------------------------------
    // region SDK 透传/读取能力
    // ================= SDK 透传/读取能力 =================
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
            context,
            intent,
            documentNumberStr,
            dateOfBirthStr,
            dateOfExpiryStr,
            readCardListener
        )
    }
    // endregion
    // ----------------------------------------------------------------------------------------

    // ----------------------------------------------------------------------------------------
    // region 消息处理
    private val handler = Handler(Looper.getMainLooper()) { msg ->
        when (msg.what) {
            // Runs on the main thread, so listener callbacks are always delivered there, never on
            // the worker.
            READ_MESSAGE_CODE_UPDATE_IDCARD -> {
                // Takes a local snapshot of the field the worker wrote, so the null check and the
                // callback see the same object.
                val data = idCardData
                if (data != null) {
                    readCallBack?.onReadIDCardSuccess(data)
                    LogUtils.i("STEPTIME", "证件号：" + TurnsUtils.getIDCardShort(data.id) + " ， 头像bitmap是否正常：" + (data.bitmap != null) + ", 总耗时：" + data.distime + "ms")
                    // Passes the parsed data and the current listener on for the photo step, after
                    // the success callback.
                    ReadCardUtils.idCardPhoto(data, readCallBack)
                }
            }

            READ_MESSAGE_CODE_UPDATE_MO -> {
                val data = msg.data
                // Reads the card number from the `icNumber` key of the message bundle and reports
                // it with the IC card code.
                val cmNo = data.getString("icNumber")
                readCallBack?.onReadICCardSuccess(cmNo, StatusCode.CARD_IC.code)
            }

            READ_MESSAGE_UPDATE_STATUS -> {
                val data = msg.data
                val code = data.getInt("code")
                val str = data.getString("str")
                readCallBack?.onReadCardState(code, str)
            }

            // Continues the loop. The task is submitted only if the reader is not stopped and the
            // previous task is done.
            READ_MESSAGE_START_FIND_ID_CARD -> scheduleFindCard()
            else -> {}
        }
        // Returning true marks every message as handled, including unknown `what` values.
        true
    }
    // endregion
    // ----------------------------------------------------------------------------------------


    // ----------------------------------------------------------------------------------------
    // region 寻卡主流程
    // 选卡应答的期望内容，初始化成功后填充
    private val expectedHeader = ByteArray(19)

    // 寻卡 → 选卡 → 读卡；结束后若串口仍开启且未停止，延时再次寻卡
    private class FindAndReadIdCardTask(private val cardReader: SerialIdCardReader) : Runnable {
        // Runs one attempt: find, then select, then read. Every early return and exception still
        // reaches the finally block, so rescheduling happens on every path.
        override fun run() {
            try {
                val ins = ApduCommand.FIND_CARD

                var returnData = cardReader.idCardLib.idSamDataExchange(JniReturnData(), cardReader.pathname, ins)
                // The attempt continues only when the find result equals 0x0f and byte 9 of the
                // decoded reply equals 0x9f. Otherwise it ends silently and retries after the
                // interval.
                if (returnData.result == 0x0f) {
                    val bytes = BytesUtils.hexStringToBytes(returnData.iDCardData)
                    if (bytes[9] == 0x9f.toByte()) {
                        returnData =
                            cardReader.idCardLib.idSamDataExchange(JniReturnData(), cardReader.pathname, ApduCommand.SELECT_CARD)
                        // A select result of 0x013 leads to a byte-by-byte check of indices 0..18
                        // against `expectedHeader`. Any mismatch returns without a status. A reply
                        // shorter than 19 bytes throws and is reported as a read failure.
                        if (returnData.result == 0x013) {
                            val uid = BytesUtils.hexStringToBytes(returnData.iDCardData)
                            for (i in 0..18) {
                                if (cardReader.expectedHeader[i] != uid[i]) return
                            }

                            // The find time is stamped only after the select reply matches, and is
                            // passed to the parser.
                            cardReader.lastFindTime = SystemClock.elapsedRealtime()
                            cardReader.sendStatus(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                            returnData = cardReader.idCardLib.idSamDataExchange(
                                JniReturnData(),
                                cardReader.pathname,
                                ApduCommand.READ_CARD
                            )

                            val userData = BytesUtils.hexStringToBytes(returnData.iDCardData)
                            // Byte 9 equal to 0x90 is taken as read success, the same value the
                            // template requires at index 9 of the select reply.
                            if (userData[9] == 0x90.toByte()) {
                                // The result is stored in the shared field before the handler
                                // message is posted, so the handler reads the new data.
                                cardReader.idCardData = ApduCommand.parseIdCard(userData, cardReader.lastFindTime)
                                if (cardReader.idCardData != null) {
                                    cardReader.sendStatus(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                                    cardReader.handler.sendEmptyMessage(READ_MESSAGE_CODE_UPDATE_IDCARD)
                                } else {
                                    cardReader.sendStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                                }
                            } else {
                                cardReader.sendStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception from the exchanges, hex decoding or indexing becomes a generic
                // read-failure status.
                cardReader.sendStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
            } finally {
                // Posting through the handler, instead of looping on the worker, lets
                // `readCardStop` cancel the next attempt by removing the message.
                if (Constant.OPEN_SERIALPORT && !cardReader.destroyed)
                    cardReader.handler.sendEmptyMessageDelayed(READ_MESSAGE_START_FIND_ID_CARD, FIND_INTERVAL)
            }
        }
    }

    /**
     * Status goes through the handler, so `onReadCardState` always runs on the main thread, in
     * posting order relative to the result message.
     */
    private fun sendStatus(code: Int, str: String?) {
        LogUtils.i("readcard","------------状态信息：$str")

        val message = handler.obtainMessage()
        message.what = READ_MESSAGE_UPDATE_STATUS
        val bundle = Bundle()
        bundle.putInt("code", code)
        bundle.putString("str", str)
        message.data = bundle
        handler.sendMessage(message)
    }

    fun scheduleFindCard() {
        // Checks the same flags as the worker's finally block, so a stopped or released reader
        // never starts a new attempt.
        if (destroyed || !Constant.OPEN_SERIALPORT) return
        // While an earlier task is pending or running, the call is ignored, so at most one attempt
        // is queued. For example, calling `startCardRead` twice quickly submits only one task.
        if (findTask != null && !findTask!!.isDone) return

        findTask = executor.submit(FindAndReadIdCardTask(this))
    }
    // endregion
    // ----------------------------------------------------------------------------------------

    @Volatile
    private var lastFindTime = 0L

    // 向 /dev/l550_card 写入控制字符，成功返回 0，否则返回 1
    fun writeControlFile(cs: CharArray): Int {
        // Returns 1 both when the node does not exist and when opening or writing throws. The
        // callers here ignore the result.
        try {
            val file = File("/dev/l550_card")
            if (file.exists()) {
                val writer = BufferedWriter(FileWriter(file))
                writer.write(cs)
                writer.close()
                LogUtils.i("readcard", "------------/dev/l550_card: " + String(cs))
                return 0
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return 1
    }
}
