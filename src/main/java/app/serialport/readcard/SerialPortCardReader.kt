/*
 * Drives a card reader on a serial port: initReader opens the device, and every later step talks
 * to the board through IotUtils writes and timed reads. One task at a time runs on the inherited
 * executor, submitted by clearPendingMessages: it scans for a card, then either identifies other
 * card types locally or takes uuid and dn and moves to a cached result or to socket decoding.
 * Decoding continues through onReadReady, onSocketData and onSocketDataReceived and ends in
 * onSectorRead calls. onRetry resets readState and readStage and rescans, while
 * clearPendingMessages(true) repeats decoding without scanning. initReader must run before
 * startCardDetect.
 */
package app.serialport.readcard

import android.content.Context
import android.os.SystemClock
import draraTra.draraTra.readcard.SdkMessageQueue
import app.card.reader.BaseCardReader
import app.card.reader.CardReader
import app.card.reader.ReaderHolder
import app.card.core.ReaderState
import com.vallerex.bean.RepSocketData
import com.vallerex.bean.isBusy
import com.vallerex.bean.isOutTime
import com.vallerex.bean.isTokenExpired
import com.vallerex.cache.MmkvManager
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.constants.LocalCmd
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.jni.IotUtils
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.SocketDataListener
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Tag passed to every tagged LogUtils call in this class.
 */
private const val TAG = "readcard"

/**
 * 串口读卡器：通过串口寻卡，再经 socket 服务解码。
 */
class SerialPortCardReader : BaseCardReader(), SocketDataListener {

    /**
     * Constructing an instance sets the global reader type to SERIALPORT at once, before
     * initReader runs.
     */
    init {
        Constant.READCARD_TYPE = ReadCardType.SERIALPORT
    }

    /**
     * Opens the serial device and stores the connection settings. Every failure path clears
     * Constant.OPEN_SERIALPORT and reports ININ_FAILE to initListener, and only a successful open
     * goes on to verifyReaderInit.
     */
    override fun initReader(
        context: Context, appid: String, device: File, baudeRate: Int,
        ip: String, port: Int, initListener: InitListener
    ) {
        // The socket address is replaced only when both values are given; an empty ip or a port of
        // 0 leaves the stored Constant and SpManager values as they were.
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }
        // Keeps the application context rather than the passed one, so the reader does not hold on
        // to an activity.
        this.context = context.applicationContext
        Constant.SNH = appid
        SpManager.deviceId = DevicesUtils.getDeviceId(context)
        // Any stored token is discarded on every init, and the retry counter in SerialPortHolder
        // starts again from 0.
        SpManager.token = ""
        SpManager.appid = appid
        SerialPortHolder.retryCount = 0
        try {
            LogUtils.e("串口初始化：====== 1 =======")
            // When the process lacks read or write access, a root shell runs chmod 666 on the
            // device, and access is checked again afterwards.
            if (!device.canRead() || !device.canWrite()) {
                try {
                    val suProcess = Runtime.getRuntime().exec("/system/bin/su")
                    // 路径加引号，避免被 shell 解释
                    val cmd = "chmod 666 '${device.absolutePath.replace("'", "'\\''")}'\nexit\n"
                    // The command and an exit line go to the su shell's stdin, and waitFor blocks
                    // until the shell ends. For a path such as /dev/tty'S1 the quoting above
                    // yields '/dev/tty'\''S1', which the shell reads as one argument.
                    suProcess.outputStream.use { it.write(cmd.toByteArray()) }
                    val waitFor = suProcess.waitFor()
                    // A non-zero exit code or still-missing access ends init here with ININ_FAILE,
                    // without trying to open the port.
                    if (0 != waitFor || !device.canRead() || !device.canWrite()) {
                        Constant.OPEN_SERIALPORT = false
                        initListener.onResponse(StatusCode.ININ_FAILE.code)
                        return
                    }
                } catch (e: Exception) {
                    // Rethrown so the outer catch logs it, clears OPEN_SERIALPORT and reports
                    // ININ_FAILE.
                    throw Exception(e)
                }
            }
            // A null handle from IotUtils means the port did not open; the streams below are built
            // only on a non-null handle.
            SerialPortHolder.serialPort = IotUtils.openSerialport(context, device.absolutePath, baudeRate, 0)
            if (null == SerialPortHolder.serialPort) {
                Constant.OPEN_SERIALPORT = false
                initListener.onResponse(StatusCode.ININ_FAILE.code)
                return
            }
            // Both streams share the one handle held in SerialPortHolder; readCardReleaseDestory
            // closes them before it closes the port.
            SerialPortHolder.inputStream = FileInputStream(SerialPortHolder.serialPort)
            SerialPortHolder.outputStream = FileOutputStream(SerialPortHolder.serialPort)
            LogUtils.e("串口初始化：====== 2 =======")

            // verifyReaderInit runs in a coroutine on GlobalScope, so initReader returns without
            // waiting for that check.
            GlobalScope.launch {
                verifyReaderInit(context, initListener)
            }
        } catch (e: Exception) {
            LogUtils.e("串口初始化失败：${e.message}")
            Constant.OPEN_SERIALPORT = false
            initListener.onResponse(StatusCode.ININ_FAILE.code)
        }
    }

    /**
     * Probes the board with the close-scan command: the port counts as open only when the board
     * acknowledges it, and the listener hears which.
     */
    private fun verifyReaderInit(context: Context, initListener: InitListener) {
        val ack = IotUtils.request(LocalCmd.CMD_CloseAutoScan, 1000)
        Constant.OPEN_SERIALPORT = ack != null && ack.size >= 2 &&
                ack[0] == LocalCmd.CMD_AutoScan_OK[0] && ack[1] == LocalCmd.CMD_AutoScan_OK[1]
        initListener.onResponse(if (Constant.OPEN_SERIALPORT) StatusCode.ININ_OK.code else StatusCode.ININ_FAILE.code)
    }

    /**
     * Registers the listener and starts the scan task only if reading is stopped; when reading is
     * already running, a second call just replaces the context and listener used by later
     * notifications.
     */
    override fun startCardDetect(context: Context, readCardListener: ReadCardListener) {
        // CardReader.startCardRead is called on every call, before the idle check.
        CardReader.ReaderFacade.startCardRead(context, readCardListener)
        this.context = context.applicationContext
        this.listener = readCardListener
        if (idle.not()) {
            return
        }
        // idle must be cleared before startReading, because startReading, onRetry and the scan
        // task all return early while it is true.
        idle = false
        keepAlive = false
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        startReading()
    }


    // 启动读卡任务
    fun startReading() {
        // Does nothing while stopped or without a listener, and only reports a reading state while
        // the board is being upgraded.
        if (idle || null == listener) return
        if (ReaderState.isUpgrading) {
            notifyReadState(StatusCode.READCARD_READING.code, "读卡板正在升级中，请稍后...")
            return
        }
        LogUtils.i(TAG, "开启读卡")
        // Before scanning, auto-scan is switched off and up to 120 pending bytes are read and
        // dropped, so stale board output is not parsed as a scan reply; onRetry then submits the
        // first scan.
        if (Constant.OPEN_SERIALPORT) {
            IotUtils.writeData(LocalCmd.CMD_CloseAutoScan)
            LogUtils.i(TAG, "清除无效数据")
            IotUtils.readData(0, ByteArray(120))
            notifyReadState(StatusCode.READCARD_READING.code, "读卡开启中")
            onRetry()
        } else {
            // OPEN_SERIALPORT is false after a failed init or after release, so no task is
            // started.
            notifyReadState(StatusCode.SERIALPORT_DATA_ERROR.code, "串口异常")
        }
    }

    /**
     * Resets the per-card counters and starts a full scan through clearPendingMessages(false);
     * when idle is set it does nothing, which is how a stop ends the retry chain. readState
     * counts resent scan commands and readStage counts socket decode rounds, so both start at 0
     * for each new card.
     */
    override fun onRetry() {
        LogUtils.i(TAG, "串口开启任务")
        try {
            if (!idle) {
                readStage = 0
                pendingRequest = ""
                readState = 0
                clearPendingMessages(false)
            }
        } catch (e: Exception) {
            // An exception during the reset is reported as UNKONW_ERROR and onRetry is called once
            // more.
            LogUtils.e(TAG, "寻卡未知异常${e.message}")
            notifyReadState(StatusCode.READCARD_FAILE.code, "未知异常" + StatusCode.UNKONW_ERROR.code)
            onRetry()
        }
    }

    /**
     * The scan task calls closeReader on the ReaderHolder reader when a serial read returns -1;
     * here it reports SERIALPORT_NOINTERFACE_CODE and stops reading through readCardStop, so no
     * retry follows.
     */
    override fun closeReader() {
        notifyReadState(StatusCode.READCARD_FAILE.code, "串口异常,读卡失败" + StatusCode.SERIALPORT_NOINTERFACE_CODE.code)
        readCardStop()
    }

    /**
     * Pauses or resumes scanning without releasing the port; ignored while the port is not marked
     * open.
     */
    override fun closeOrOpenAutoFindCard(open: Boolean) {
        if (false == Constant.OPEN_SERIALPORT) return
        if (open) {
            idle = false
            keepAlive = false
            startReading()
        } else {
            // Setting idle before the close command lets a running scan task leave its card wait
            // loop on its next pass, and makes onRetry do nothing.
            idle = true
            keepAlive = true
            IotUtils.writeData(LocalCmd.CMD_CloseAutoScan)
            LogUtils.i(TAG, "清除无效数据")
            IotUtils.readData(0, ByteArray(120))
        }
    }

    /**
     * Reads sector step i with CMD_USB_READ[i] and keeps the result by index: 3, 4 and 5 go to
     * sector3Data, sector4Data and sector5Data, 6 goes to fingerData, and any other index is read
     * but not kept.
     */
    override fun onSectorRead(i: Int) {
        // readingSectors is set only after step 3 of decoding succeeds and is cleared by
        // clearPendingMessages and readCardStop, so calls outside a sector round are ignored.
        if (!readingSectors) {
            return
        }

        // For steps above 4, pending output is drained first, so for i = 5 or 6 up to 120 leftover
        // bytes are discarded before the command is sent.
        if (i > 4) {
            LogUtils.i(TAG, "清除无效数据")
            IotUtils.readData(0, ByteArray(120))
        }

        val localDecodeData = ReadCardUtils.localCmdSerialPort(
            0, i, LocalCmd.CMD_USB_READ[i]
        )

        // A failed step ends the sector round and starts a new scan through onRetry, which also
        // resets readStage.
        if (null == localDecodeData) {
            notifyReadState(StatusCode.READCARD_FAILE.code, "本地通信异常" + StatusCode.LOCAL_DATA_ERROR.code)
            readingSectors = false
            onRetry()
            return
        }

        when (i) {
            3 -> sector3Data = localDecodeData
            4 -> sector4Data = localDecodeData
            5 -> sector5Data = localDecodeData
            6 -> fingerData = localDecodeData
        }
    }

    /**
     * Step 1 of decoding: reads the card's dn with CMD_USB_READ[0], builds pendingRequest from the
     * reply and hands over to processRemoteResult. Every failure retries through
     * clearPendingMessages(true), which skips scanning and so counts against the readStage limit
     * in the scan task.
     */
    override fun onReadReady() {
        try {
            val localDecodeData = ReadCardUtils.localCmdSerialPort(
                0, 0, LocalCmd.CMD_USB_READ[0]
            )
            if (null == localDecodeData) {
                notifyReadState(StatusCode.READCARD_READING.code, "dn码失败，重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                clearPendingMessages(true)
                return
            }

            // The dn is the 32 bytes after a 2-byte prefix, bytes 2 to 33 of the reply; a reply
            // shorter than 34 bytes makes arraycopy throw, and the catch turns that into a retry.
            val payload = ByteArray(32)
            System.arraycopy(localDecodeData, 2, payload, 0, 32)

            // An all-zero dn is treated as a failed read, not as a card.
            if (!BytesUtils.isByteArrayAllZero(payload)) {
                val dnData = BytesUtils.bytesToHexString(payload)
                // A different dn means a different card, so sector and finger data kept from the
                // previous card are dropped before the new dn is stored.
                if (dnData != dn) {
                    sector3Data = null
                    sector4Data = null
                    sector5Data = null
                    fingerData = null
                }
                dn = dnData
            } else {
                notifyReadState(StatusCode.READCARD_READING.code, "dn码失败，重试中")
                clearPendingMessages(true)
                return
            }

            // A null result from ReadCardUtils.socketCmd throws at !! and is handled by the catch as a retry.
            pendingRequest = ReadCardUtils.socketCmd(0, localDecodeData)!!
            LogUtils.i(TAG, "-------------------------socketDnCmd$pendingRequest")
            processRemoteResult()
        } catch (e: Exception) {
            notifyReadState(StatusCode.READCARD_READING.code, "服务器解码失败:1，重试中")
            clearPendingMessages(true)
        }
    }

    /**
     * Step 2 of decoding: takes 8 bytes from the server reply, passes them to the board after
     * CMD_USB_READ[1], forwards the board's answer through SdkMessageQueue and waits for a reply
     * tagged BBB2.
     */
    override fun onSocketDataReceived(data: RepSocketData?) {
        LogUtils.i(TAG, "当前解码进度===========================2===========================")
        try {
            val localCommand = ByteArray(8)
            // Bytes 10 to 17 of the reply form the board command; null data or a reply shorter
            // than 18 bytes throws here and ends in a retry from the catch.
            System.arraycopy(data?.data, 10, localCommand, 0, 8)
            val localDecodeData = ReadCardUtils.localCmdSerialPort(
                0, 1, LocalCmd.CMD_USB_READ[1] + localCommand
            )
            if (null == localDecodeData) {
                notifyReadState(StatusCode.READCARD_READING.code, "本地通信内部检查失败,重试中" + StatusCode.LOCAL_DATA_ERROR.code)
            } else {
                val cmd = ReadCardUtils.socketCmd(1, localDecodeData)!!
                SdkMessageQueue.instance.enqueue(cmd)
                // A null response is reported as a decode failure and, like a failed board
                // exchange, falls through to the retry below.
                val response = SdkMessageQueue.instance.awaitRemoteResult("BBB2")
                if (null != response) {
                    if (response.success) {
                        onAuthenticated(response)
                        return
                    }
                    // Token expiry, busy and timeout messages are treated as passing errors and
                    // fall through to another decode round; any other error clears the queue,
                    // reports READCARD_FAILE and rescans through onRetry.
                    if (!isTokenExpired(response.msg) && !isBusy(response.msg) && !isOutTime(response.msg)) {
                        SdkMessageQueue.instance.clear()
                        notifyReadState(StatusCode.READCARD_FAILE.code, "读卡失败，" + response.msg)
                        onRetry()
                        return
                    }
                } else {
                    notifyReadState(StatusCode.READCARD_READING.code, "服务器解码失败2，重试中")
                }
            }
            // Retries decoding of the same card without a new scan; readStage in the scan task
            // limits how many such rounds run.
            clearPendingMessages(true)
        } catch (e: Exception) {
            LogUtils.e(TAG, "---------------------------服务器解码异常:2")
            notifyReadState(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            clearPendingMessages(true)
        }
    }

    /**
     * Step 3 of decoding: sends the next 8 server bytes to the board after CMD_USB_READ[2] and,
     * when the board answers, opens the sector round.
     */
    fun onAuthenticated(data: RepSocketData?) {
        LogUtils.i(TAG, "当前解码进度===========================3===========================")
        try {
            val localCommand = ByteArray(8)
            System.arraycopy(data?.data, 10, localCommand, 0, 8)
            val localDecodeData = ReadCardUtils.localCmdSerialPort(
                0, 2, LocalCmd.CMD_USB_READ[2] + localCommand
            )
            if (null == localDecodeData) {
                notifyReadState(StatusCode.READCARD_READING.code, "本地通信外部检查失败，重试中" + StatusCode.LOCAL_DATA_ERROR.code)
                clearPendingMessages(true)
                return
            }
            // Must be set before the sector reads start, because onSectorRead ignores every call
            // while it is false.
            readingSectors = true
            // Constant.isOneReadAllCardData chooses between readAllSectors and
            // readSectorsSequentially.
            if (Constant.isOneReadAllCardData) {
                readAllSectors()
            } else {
                readSectorsSequentially()
            }
        } catch (e: Exception) {
            LogUtils.e(TAG, "---------------------------服务器解码异常:3")
            notifyReadState(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            clearPendingMessages(true)
        }
    }

    /**
     * Sends the voice command only when Constant.OPEN_VOICE is set; the scan task calls this after
     * a cache hit and after identifying another card type.
     */
    override fun onReadComplete() {
        if (Constant.OPEN_VOICE) {
            IotUtils.writeData(LocalCmd.Cmd_voice)
        }
    }

    /**
     * 取消当前任务并重新提交：[skipScan] 为 false 时先串口寻卡，
     * 为 true 时跳过寻卡，直接进入缓存比对与 socket 解码。
     */
    override fun clearPendingMessages(skipScan: Boolean) {
        // Ends any sector round, cancels the previous task with interruption if it has not
        // finished, and empties the message queue before the next task is submitted.
        readingSectors = false
        decodeFuture?.let { if (!it.isDone) it.cancel(true) }
        SdkMessageQueue.instance.clear()
        // With the port marked closed, no task is submitted and decodeFuture keeps the cancelled
        // one.
        if (false == Constant.OPEN_SERIALPORT) {
            notifyReadState(StatusCode.READCARD_FAILE.code, "串口异常，读卡失败" + StatusCode.SERIALPORT_NOINTERFACE_CODE.code)
            return
        }
        // startTime is reset only for a new scan; with skipScan true it keeps the scan time, so
        // distime spans the whole attempt. For example, a scan at 10000 ms and a cache hit at
        // 10350 ms give distime 350.
        if (false == skipScan) {
            startTime = SystemClock.elapsedRealtime()
        }
        // The task runs on the executor's thread; idle and the upgrade state are checked again
        // when it starts, since either may have changed after submission.
        decodeFuture = executor.submit(Runnable {
            if (idle || ReaderState.isUpgrading) return@Runnable
            try {
                // Scan phase: clears sector data of the previous card, drains pending output,
                // sends CMD_OpenAutoScan and waits for the board to acknowledge it.
                if (false == skipScan) {
                    sector3Data = null
                    sector4Data = null
                    sector5Data = null
                    fingerData = null
                    LogUtils.i(TAG, "清除无效数据")
                    IotUtils.readData(0, ByteArray(120))
                    try {
                        notifyReadState(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
                        IotUtils.writeData(LocalCmd.CMD_OpenAutoScan)
                        LogUtils.i(TAG, "发送寻卡指令")
                        val readData = ByteArray(60)
                        // A result of 0 is taken as a reply; -1 closes the ReaderHolder reader
                        // when MmkvManager.context holds a context, and any other value counts as
                        // no reply.
                        val readResult = IotUtils.readData(1L, readData)
                        var jcResponse = if (readResult == -1) {
                            LogUtils.i(TAG, "1")
                            if (MmkvManager.context?.get() != null) {
                                val reader = ReaderHolder.reader
                                reader?.closeReader()
                            }
                            null
                        } else if (readResult == 0) {
                            readData
                        } else {
                            null
                        }
                        // 寻卡指令无有效返回时重发，超过次数则报串口异常
                        while (null == jcResponse) {
                            // readState is checked before each increment, so after the first send
                            // and six resends (readState 1 to 6) the next missing reply fails the
                            // check, reports FIND_CARD_FAIL and a serial port error, and onRetry
                            // starts over.
                            if (readState > 5) {
                                notifyReadState(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                                notifyReadState(StatusCode.READCARD_FAILE.code, "串口异常，请检查设备" + StatusCode.SERIALPORT_NOINTERFACE_CODE.code)
                                onRetry()
                                return@Runnable
                            }
                            readState++
                            IotUtils.writeData(LocalCmd.CMD_OpenAutoScan)
                            val readData = ByteArray(60)
                            val retryResult = IotUtils.readData(1L, readData)
                            jcResponse =
                                if (retryResult == -1) {
                                    LogUtils.i(TAG, "1")
                                    if (MmkvManager.context?.get() != null) {
                                        val reader = ReaderHolder.reader
                                        reader?.closeReader()
                                    }
                                    null
                                } else if (retryResult == 0) {
                                    readData
                                } else {
                                    null
                                }
                        }
                        // More than three resends before an answer are reported as the device
                        // having just finished initialising.
                        if (readState > 3) {
                            notifyReadState(StatusCode.READCARD_READING.code, "设备初始化完成")
                        }
                        readState = 0
                        // The acknowledgement must start with the two bytes of CMD_AutoScan_OK;
                        // any other answer restarts the scan.
                        if (jcResponse[0] != LocalCmd.CMD_AutoScan_OK[0] || jcResponse[1] != LocalCmd.CMD_AutoScan_OK[1]) {
                            onRetry()
                            return@Runnable
                        }
                        LogUtils.i(TAG, "寻卡中")
                        var readResponse: ByteArray? = null
                        // Card wait loop: polls with readData(5, …) every 50 ms until a reply
                        // starts with the first byte of CMD_AutoScan_ID_OK, ending early only when
                        // idle is set or the port is marked closed. On -1, if the ReaderHolder
                        // reader is this one, its readCardStop sets idle and the loop ends on
                        // the same pass.
                        while (true) {
                            val readDatas = ByteArray(60)
                            val cardResult = IotUtils.readData(5L, readDatas)
                            readResponse = if (cardResult == -2) {
                                LogUtils.i(TAG, "3")
                                null
                            } else if (cardResult == -1) {
                                LogUtils.i(TAG, "2")
                                if (MmkvManager.context?.get() != null) {
                                    val reader = ReaderHolder.reader
                                    reader?.closeReader()
                                }
                                null
                            } else if (cardResult == 0 && readDatas[0] == LocalCmd.CMD_AutoScan_ID_OK[0]) {
                                LogUtils.i(TAG, "串口寻卡返回正常数据：")
                                readDatas
                            } else {
                                null
                            }
                            if (null != readResponse) {
                                break
                            }
                            if (idle) {
                                return@Runnable
                            } else if (false == Constant.OPEN_SERIALPORT) {
                                notifyReadState(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                                notifyReadState(StatusCode.READCARD_FAILE.code, "读卡失败" + StatusCode.USB_NODEVICE_CODE.code)
                                onRetry()
                                return@Runnable
                            }
                            SystemClock.sleep(50)
                        }
                        // uuid and icCardSlot are reset, -1 meaning not yet identified, before the
                        // second byte of the reply chooses the path.
                        uuid = ""
                        icCardSlot = -1//未识别卡
                        // Another second byte sends the card through local probes: LCT, then
                        // CARD_SB, then M1, each only if enabled in Constant and only while
                        // nothing has matched, with CARD_IC as the fallback. Such cards never
                        // reach socket decoding.
                        if (readResponse!![1] != LocalCmd.CMD_AutoScan_ID_OK[1]) {//其他类型卡
                            notifyReadState(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                            if (idle) {
                                return@Runnable
                            }
                            if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_LCT) && icCardSlot == -1) {
                                //绿城一卡通
                                IotUtils.writeData(LocalCmd.GreenCityPass)
                                val readData = ByteArray(60)
                                val lctResult = IotUtils.readData(1L, readData)
                                val lctResponse = if (lctResult == -1) {
                                    LogUtils.i(TAG, "1")
                                    if (MmkvManager.context?.get() != null) {
                                        val reader = ReaderHolder.reader
                                        reader?.closeReader()
                                    }
                                    null
                                } else if (lctResult == 0) {
                                    readData
                                } else {
                                    null
                                }
                                // An LCT reply must start with 0x15 0x00; its uuid is hex
                                // characters 24 to 39, bytes 12 to 19.
                                if (null != lctResponse
                                    && lctResponse.size > 20 && lctResponse[0] == LocalCmd.GreenCityPass[0] && lctResponse[1] == 0x00.toByte()
                                ) {
                                    val replyHex = BytesUtils.bytesToHexString(lctResponse)
                                    uuid = replyHex.subSequence(24, 40).toString()
                                    // Characters 4 to 7 of uuid pick the subtype: 6604 gives
                                    // CARD_LCT_STUDENT, 6605 CARD_LCT_OLD, any other value
                                    // starting with 66 CARD_LCT_NORMAL. Any other value leaves
                                    // icCardSlot at -1, so the later probes still run.
                                    when (val cardFlag = uuid.subSequence(4, 8).toString()) {
                                        "6604" ->
                                            icCardSlot = StatusCode.CARD_LCT_STUDENT.code

                                        "6605" ->
                                            icCardSlot = StatusCode.CARD_LCT_OLD.code

                                        else -> if (cardFlag.startsWith("66")) {
                                            icCardSlot = StatusCode.CARD_LCT_NORMAL.code
                                        }
                                    }
                                }
                            }
                            if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_SB) && icCardSlot == -1) {
                                //社保卡
                                IotUtils.writeData(LocalCmd.SocialCardId)
                                val readData = ByteArray(60)
                                val sbResult = IotUtils.readData(1L, readData)
                                val sbResponse = if (sbResult == -1) {
                                    LogUtils.i(TAG, "1")
                                    if (MmkvManager.context?.get() != null) {
                                        val reader = ReaderHolder.reader
                                        reader?.closeReader()
                                    }
                                    null
                                } else {
                                    if (sbResult == 0) {
                                        readData
                                    } else {
                                        null
                                    }
                                }

                                // A CARD_SB reply must start with 0x14 0x00; uuid is hex
                                // characters 14 to 39, the 13 bytes from byte 7 to byte 19.
                                if (null != sbResponse && sbResponse[0] == LocalCmd.SocialCardId[0] && sbResponse[1] == 0x00.toByte()) {
                                    icCardSlot = StatusCode.CARD_SB.code
                                    val replyHex = BytesUtils.bytesToHexString(sbResponse)
                                    uuid = replyHex.subSequence(14, 40).toString()
                                }
                            }
                            if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_M1) && icCardSlot == -1) {
                                //M1卡
                                IotUtils.writeData(LocalCmd.M1CardNo)
                                val readData = ByteArray(60)
                                val m1Result = IotUtils.readData(1L, readData)
                                val m1Response = if (m1Result == -1) {
                                    LogUtils.i(TAG, "1")
                                    if (MmkvManager.context?.get() != null) {
                                        val reader = ReaderHolder.reader
                                        reader?.closeReader()
                                    }
                                    null
                                } else {
                                    if (m1Result == 0) {
                                        readData
                                    } else {
                                        null
                                    }
                                }

                                // M1 matches when both first reply bytes are non-zero; uuid
                                // becomes the first 8 bytes of the scan reply and the first 8
                                // bytes of the M1 reply in hex, joined by a comma.
                                if (null != m1Response && m1Response[0] != 0x00.toByte() && m1Response[1] != 0x00.toByte()) {
                                    icCardSlot = StatusCode.CARD_M1.code
                                    var replyHex = BytesUtils.bytesToHexString(readResponse)
                                    uuid = replyHex.subSequence(0, 16).toString()
                                    replyHex = BytesUtils.bytesToHexString(m1Response)
                                    uuid = "$uuid,${replyHex.subSequence(0, 16)}"
                                }
                            }
                            // Fallback: byte 2 of the scan reply, hex characters 4 and 5, gives
                            // the ID length, and that many following bytes form the uuid. For
                            // example, 04 gives length 4 and uuid from characters 6 to 13.
                            if (icCardSlot == -1) {
                                icCardSlot = StatusCode.CARD_IC.code
                                val replyHex = BytesUtils.bytesToHexString(readResponse)
                                val idlen = BytesUtils.hexToDec(replyHex.subSequence(4, 6).toString())
                                uuid = replyHex.subSequence(6, (idlen * 2) + 6).toString()
                            }
                            // A result is announced only when icCardSlot is set and uuid is
                            // non-empty; handler message 1004 follows the voice and success
                            // notification.
                            if (icCardSlot != -1 && uuid.length > 0) {
                                onReadComplete()
                                notifyReadState(StatusCode.READCARD_SUCCESS.code, "其他类型卡类型，解码完成")
                                handler.sendEmptyMessage(1004)
                            }
                            SystemClock.sleep(50)
                            // Whether or not a card was identified, the task ends and a new scan
                            // starts, so the next card presented is read too.
                            onRetry()
                            return@Runnable
                        } else {
                            // Cards with the expected second byte: uuid is hex characters 6 to 21,
                            // bytes 3 to 10 of the reply, and startTime restarts at the moment the
                            // card was found.
                            val replyHex = BytesUtils.bytesToHexString(readResponse)
                            uuid = replyHex.substring(6, 22)
                            LogUtils.i(TAG, "寻卡成功")
                            notifyReadState(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                            startTime = SystemClock.elapsedRealtime()
                            // When characters 22 to 25 read 4040, characters 28 to 91 give a
                            // 32-byte dn and pendingRequest is built from it; otherwise dn keeps its
                            // previous value and pendingRequest stays as onRetry left it.
                            if (replyHex.substring(22, 26) == "4040") {
                                dn = replyHex.substring(28, 92)
                                val data = BytesUtils.hexStringToBytes(dn)
                                pendingRequest = ReadCardUtils.socketCmd(
                                    -1, data
                                )!!
                                LogUtils.i(TAG, "dnData$dn")
                                LogUtils.i(TAG, "dnData$pendingRequest")
                            }
                        }
                    } catch (e: Exception) {
                        notifyReadState(StatusCode.READCARD_FAILE.code, "未识别卡类型，解码失败" + e.toString())
                        onRetry()
                        return@Runnable
                    }
                    LogUtils.i(TAG, "寻卡成功")
                    notifyReadState(StatusCode.READCARD_START.code, "读卡中...")
                }

                // Cache check, reached after a scan or directly when skipScan is true: if idCardData
                // holds the same uuid, its result is reused, distime is set from startTime,
                // handler message 1001 is sent and a new scan begins without any socket traffic.
                if (Constant.isOpenLocalCache) {
                    if (idCardData?.uuid == uuid) {
                        idCardData?.distime = SystemClock.elapsedRealtime() - startTime
                        notifyReadState(StatusCode.READCARD_SUCCESS.code, "解码完成")
                        handler.sendEmptyMessage(1001)
                        onReadComplete()
                        onRetry()
                        return@Runnable
                    }
                }
                // On a miss the cached result is dropped before a new decode round.
                idCardData = null

                // readStage is reset only by onRetry, and each retry through
                // clearPendingMessages(true) passes here, so rounds run with readStage 0 to 3 and
                // the fifth attempt for the same card reports SOCKET_SYS_CODE and rescans.
                if (readStage > 3) {
                    LogUtils.e(TAG, "任务失败")
                    notifyReadState(StatusCode.READCARD_FAILE.code, "读卡失败" + StatusCode.SOCKET_SYS_CODE.code)
                    onRetry()
                    return@Runnable
                }
                readStage++
                LogUtils.e(TAG, "socket开启")
                // Registers this reader, which implements SocketDataListener, with the queue; the
                // task ends here.
                SdkMessageQueue.instance.register(this@SerialPortCardReader)
            } catch (e: Exception) {
                // Any exception in the task is reported and followed by a fresh scan.
                notifyReadState(StatusCode.READCARD_FAILE.code, "未知异常" + e.message)
                LogUtils.e(TAG, "未知异常${e.message}")
                onRetry()
            }
        })
    }

    /**
     * Stops reading but keeps the port open: the close-scan command and drain are sent only while
     * the port is marked open, then the listener, cached result and sector flag are cleared,
     * idle is set and the running task is cancelled.
     */
    override fun readCardStop() {
        LogUtils.i(TAG, "读卡关闭")
        if (Constant.OPEN_SERIALPORT) {
            IotUtils.writeData(LocalCmd.CMD_CloseAutoScan)
            LogUtils.i(TAG, "清除无效数据")
            IotUtils.readData(0, ByteArray(120))
        }
        readingSectors = false
        idCardData = null
        listener = null
        idle = true
        // idle is set before the task is cancelled, so a task that keeps running still sees the
        // stop at its next idle check.
        decodeFuture?.let { if (!it.isDone) it.cancel(true) }
        SdkMessageQueue.instance.clear()
        notifyReadState(StatusCode.READCARD_READING.code, "读卡关闭成功")
    }

    /**
     * Full shutdown: readCardStop runs first, while OPEN_SERIALPORT is still true, so the
     * close-scan command still reaches the board; then the flag is cleared and both streams and
     * the port handle are closed and released.
     */
    override fun readCardReleaseDestory() {
        readCardStop()
        Constant.OPEN_SERIALPORT = false
        SerialPortHolder.inputStream?.close()
        SerialPortHolder.outputStream?.close()
        IotUtils.closeSerialport(SerialPortHolder.serialPort)
        SerialPortHolder.serialPort = null
    }

}
