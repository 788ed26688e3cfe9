/*
 * Runs a card reader board attached over USB HID. It finds a card, works out what kind it is, and
 * for ID cards relays a multi-step exchange between the board and a remote server through
 * SdkMessageQueue. startCardRead and startCardDetect clear idle and call startFindCard, which goes
 * through onRetry into clearPendingMessages. That method submits one background task on executor:
 * the task finds a card, then either finishes other card types locally or connects the socket.
 * onReadReady, onSocketDataReceived, handleSocketStep3 and onSectorRead then carry the server
 * steps. idle, keepAlive, readState, readStage, dn, decodeFuture and the cached sector fields are
 * shared between the caller thread and that task. keepAlive decides whether a result ends the
 * cycle (idle = true) or loops back through onRetry.
 */
package app.reader.usb.apdu

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.text.TextUtils
import app.card.core.ReaderState
import draraTra.draraTra.readcard.SdkMessageQueue
import app.card.reader.BaseCardReader
import app.card.reader.CardReader
import com.vallerex.bean.RepSocketData
import com.vallerex.bean.isBusy
import com.vallerex.bean.isOutTime
import com.vallerex.bean.isTokenExpired
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.constants.LocalCmd
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.extentions.RxLifeScope
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.usb.UsbHidDevice
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.JsonUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils

/**
 * Log tag used by every LogUtils call in this class.
 */
private const val TAG = "readcard"

/**
 * USB flavour of BaseCardReader; the executor, handler, pbocUtil, listener and the
 * uuid/dn/icCardSlot state it uses come from the base class.
 */
class UsbReadCardDriver : BaseCardReader(), M1Access {

    @JvmField
    @Volatile
    var moveCardNeeded = false

    /**
     * Marks the global reader type as USB as soon as the driver is built.
     */
    init {
        Constant.READCARD_TYPE = ReadCardType.USB
        // Starting at true means the first onRetry sends the close command only if
        // Constant.isNeedMoveCard is false; if it is true, nothing is sent.
        moveCardNeeded = true
    }

    /**
     * Builds the first server request from the board's dn. If dn is missing or is not 64 hex
     * characters (32 bytes), it asks the board with CMD_USB_READ[0], takes 32 bytes from offset 2
     * of the reply and stores them as hex. Otherwise it reuses the cached dn. The request is
     * stored in pendingRequest and handed to processRemoteResult.
     */
    override fun onReadReady() {
        try {
            val requestJson: String?
            if (TextUtils.isEmpty(dn) || dn.length != 64) {
                val dnCmd = LocalCmd.CMD_USB_READ[0]
                val dnParsed = ReadCardUtils.localCmdUsb(0, 0, dnCmd)
                if (dnParsed == null) {
                    dn = ""
                    notifyReadState(
                        StatusCode.READCARD_READING.code,
                        "dn码失败，重试中${StatusCode.LOCAL_DATA_ERROR.code}"
                    )
                    // reset = true skips setDn and card finding, so the task goes straight to the
                    // cache check and a new socket connect, using up one readStage attempt.
                    clearPendingMessages(true)
                    return
                }
                val dnValue = ByteArray(32)
                // The board reply has two leading bytes before the 32 dn bytes; the whole reply,
                // not only the value, is passed to socketCmd below.
                System.arraycopy(dnParsed, 2, dnValue, 0, 32)
                // A reply whose dn bytes are all zero is treated as a failed read and retried.
                if (BytesUtils.isByteArrayAllZero(dnValue)) {
                    dn = ""
                    notifyReadState(StatusCode.READCARD_READING.code, "dn码失败，重试中")
                    clearPendingMessages(true)
                    return
                }
                val newDn = BytesUtils.bytesToHexString(dnValue)
                if (newDn != dn) {
                    // Another device key: cached sector data no longer applies
                    sector3Data = null
                    sector4Data = null
                    sector5Data = null
                    fingerData = null
                }
                dn = newDn
                requestJson = ReadCardUtils.socketCmd(0, dnParsed)
            } else {
                // Cached path: two prefix bytes plus the 32 dn bytes give an array of the same
                // length and dn offset as the board reply used on the other path, so the board is
                // not queried again.
                val dnCompleteCommand = byteArrayOf(1, 1) + BytesUtils.hexStringToBytes(dn)
                requestJson = ReadCardUtils.socketCmd(0, dnCompleteCommand)
            }
            pendingRequest = requestJson
            LogUtils.e(TAG, "-------------------------socketDnCmd")
            processRemoteResult()
        } catch (exception: Exception) {
            notifyReadState(
                StatusCode.READCARD_READING.code,
                "服务器解码失败:1，重试中"
            )
            clearPendingMessages(true)
        }
    }

    /**
     * Keeps the listener and runs ReadSocketFlow in a new RxLifeScope. If the flow throws, the
     * error callback reports M1_ERROR and then READCARD_FAILE, both carrying the exception
     * message.
     */
    override fun sendApduAsync(
        byteArray: ByteArray,
        readCardListener: ReadCardListener,
        category: Intent?,
    ) {
        this.listener = readCardListener
        RxLifeScope().launch( ReadSocketFlow(this@UsbReadCardDriver, byteArray, readCardListener), {
            notifyReadState(StatusCode.M1_ERROR.code, StatusCode.M1_ERROR.msg + it.message)
            notifyReadState(
                StatusCode.READCARD_FAILE.code,
                "读卡异常：${it.message}"
            )
        })
    }

    /**
     * Same launch pattern as sendApduAsync, but runs WriteCardFlow and uses a write-specific
     * failure message.
     */
    override fun sendApduWithIntent(
        byteArray: ByteArray,
        readCardListener: ReadCardListener,
        category: Intent?,
    ) {
        this.listener = readCardListener
        RxLifeScope().launch( WriteCardFlow(this@UsbReadCardDriver, byteArray), {
            notifyReadState(
                StatusCode.M1_ERROR.code, StatusCode.M1_ERROR.msg + it.message
            )
            notifyReadState(
                StatusCode.READCARD_FAILE.code,
                "写卡异常：${it.message}"
            )
        })

    }

    /**
     * Same launch pattern again with ChangePasswordFlow; only the failure message differs.
     */
    override fun sendApduRaw(
        byteArray: ByteArray,
        readCardListener: ReadCardListener,
        category: Intent?,
    ) {
        this.listener = readCardListener
        RxLifeScope().launch( ChangePasswordFlow(this@UsbReadCardDriver, byteArray), {
            notifyReadState(
                StatusCode.M1_ERROR.code, StatusCode.M1_ERROR.msg + it.message
            )
            notifyReadState(
                StatusCode.READCARD_FAILE.code,
                "改密异常：${it.message}"
            )
        })
    }

    /**
     * Full teardown. Clearing OPEN_USB makes every USB path in this class refuse to run, and it
     * ends the task's find-card wait loop with FIND_CARD_FAIL. The device is restarted before it
     * is closed, and any decode task still running is cancelled.
     */
    override fun readCardReleaseDestory() {
        idCardData = null
        listener = null
        Constant.OPEN_USB = false
        UsbHidDevice.getInstance().restartUsb()
        UsbHidDevice.getInstance().closeUsb()
        decodeFuture?.takeIf { !(it.isDone) }?.cancel(true)
    }

    override fun readCardStop() {
        LogUtils.i(TAG, "读卡关闭")
        // With readingSectors false, onSectorRead ignores replies that arrive after the stop.
        readingSectors = false
        // Setting idle makes the task's loops and any later onRetry stop at their next check.
        idle = true
        listener = null
        UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.CMD_CloseAutoScan)
        // Reads one 64-byte reply so the answer to the close command does not stay queued for the
        // next read.
        UsbHidDevice.getInstance().usbReadMsg(64)
        SdkMessageQueue.instance.clear()
        decodeFuture?.takeIf { !(it.isDone) }?.cancel(true)
    }

    /**
     * Passes the APDU through only for an F4 device while USB is open; in every other case it
     * returns null without touching the device.
     */
    override fun sendAPDUWithReturn(apdu: ByteArray, timeout: Int): ByteArray? {
        if (isF4Hardware() && Constant.OPEN_USB) {
            return UsbHidDevice.getInstance().sendAPDUWithReturn(apdu, timeout)
        }
        return null
    }

    /**
     * Resets the reader board, except while it is upgrading. A non-null result from usbWriteMsg
     * counts as sent and ends here. A null result stops the reader, releases USB and, when a
     * context is known, searches for the device again.
     */
    override fun disableReader() {
        try {
            LogUtils.e(TAG, "读卡板复位-------->")
            if (ReaderState.isUpgrading) {
                LogUtils.e(TAG, "读卡板正在升级中-------->")
                return
            }
            val resetResult =
                UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.Cmd_RESET)
            if (resetResult != null) {
                LogUtils.e(TAG, "发送完复位指令-------->")
                return
            }
            LogUtils.e(TAG, "------->复位命令发送失败，主动释放USB")
            readCardStop()
            readCardReleaseDestory()
            // Without a stored context, the release is the last step and no rediscovery happens.
            val context = context ?: return
            LogUtils.e(TAG, "------->释放USB结束，重新搜索USB设备")
            UsbHidDevice.getInstance().findDevice(context)
        } catch (exception: Exception) {
            LogUtils.e(TAG, "读卡板复位异常：${exception.message}")
        }
    }

    /**
     * Starts a fresh attempt, but only while a cycle is active (idle false). It clears the
     * request, readStage, readState and dn, then runs clearPendingMessages(false), which performs
     * a full find-card pass. Resetting readStage gives the new card a fresh budget of socket
     * attempts.
     */
    override fun onRetry() {
        LogUtils.i(TAG, "开启任务")
        try {
            if (!idle) {
                pendingRequest = ""
                readStage = 0
                readState = 0
                dn = ""
                // The move-card command is sent only when the global setting has changed since it
                // was last sent.
                if (moveCardNeeded != Constant.isNeedMoveCard) {
                    moveCardNeeded = Constant.isNeedMoveCard
                    moveCard(Constant.isNeedMoveCard)
                }
                clearPendingMessages(false)
            }
        } catch (e: Exception) {
            // On any throw, this reports READCARD_FAILE and calls onRetry again.
            notifyReadState(StatusCode.READCARD_FAILE.code, "未知异常" + StatusCode.UNKONW_ERROR.code)
            LogUtils.e(TAG, "寻卡未知异常" + e.message)
            onRetry()
        }
    }

    /**
     * Switches automatic scanning. Opening clears idle and keepAlive and starts the looping cycle.
     * Closing sets both flags and sends the close-scan command. In both cases one 64-byte reply is
     * read. Nothing happens while USB is closed.
     */
    override fun closeOrOpenAutoFindCard(open: Boolean) {
        if (Constant.OPEN_USB) {
            if (open) {
                idle = false
                keepAlive = false
                startFindCard()
            } else {
                idle = true
                keepAlive = true
                UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.CMD_CloseAutoScan)
            }
            UsbHidDevice.getInstance().usbReadMsg(64)
        }
    }

    /**
     * True means no read cycle is running.
     */
    override fun isReaderReady(): Boolean {
        return idle
    }

    /**
     * Stores the server address only when both ip and port are given, clears the saved token,
     * stores the device id and appid, then initialises the USB device with the caller's listener.
     */
    override fun initReaderWithIp(context: Context, appid: String, ip: String, port: Int, initListener: InitListener) {
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }
        this.context = context.applicationContext
        SpManager.deviceId = DevicesUtils.getDeviceId(context)
        SpManager.token = ""
        SpManager.appid = appid
        UsbHidDevice.getInstance().initDevice(context, appid, initListener)
    }

    /**
     * Single-read mode. keepAlive = true means the first final success or failure reported through
     * notifyReadState sets idle again. The listener is replaced even when the method returns early
     * because USB is down or a cycle is already running.
     */
    @Synchronized
    override fun startCardRead(context: Context, readCardListener: ReadCardListener) {
        CardReader.ReaderFacade.startCardRead(context, readCardListener)
        LogUtils.i(TAG, "开启外部调用单次读卡")
        this.context = context.applicationContext
        keepAlive = true
        this.listener = readCardListener
        if (!Constant.OPEN_USB) {
            LogUtils.i(TAG, "USB未连接")
            return
        }
        if(!idle){
            return
        }
        idle = false
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        startFindCard()
    }

    /**
     * Continuous mode. keepAlive = false makes every result loop back through onRetry to wait for
     * the next card. Like startCardRead, it does nothing more while a cycle is already running.
     */
    @Synchronized
    override fun startCardDetect(context: Context, readCardListener: ReadCardListener) {
        CardReader.ReaderFacade.startCardDetect(context, readCardListener)
        this.context = context.applicationContext
        LogUtils.i(TAG, "开启读卡11")
        this.listener = readCardListener
        if (!Constant.OPEN_USB) {
            LogUtils.i(TAG, "USB未连接")
            return
        }
        if(!idle){
            return
        }
        idle = false
        keepAlive = false
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        startFindCard()
    }

    /**
     * Restarts the find-card cycle only when no decode task is still running, a cycle is active
     * and a listener is set.
     */
    override fun stopReader() {
        if (decodeFuture?.isDone == false) return
        if (idle || listener == null) return
        startFindCard()
    }

    /**
     * On an F4 device with USB open, sends through the HID device with a timeout argument of 200
     * and turns a null reply into an empty array; otherwise defers to the base class.
     */
    override fun transceive(data: ByteArray): ByteArray {
        if (isF4Hardware() && Constant.OPEN_USB) {
            return UsbHidDevice.getInstance().sendAPDUWithReturn(data, 200) ?: byteArrayOf()
        }
        return super.transceive(data)
    }

    /**
     * In continuous mode, stops auto scan first and reads the reply so the board starts the next
     * scan from a stopped state. After that it needs a listener, refuses to start during an
     * upgrade, resets readState and hands over to onRetry.
     */
    fun startFindCard() {
        if (Constant.OPEN_USB && !keepAlive) {
            UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.CMD_CloseAutoScan)
            UsbHidDevice.getInstance().usbReadMsg(64)
        }
        if (listener == null) return
        if (ReaderState.isUpgrading) {
            notifyReadState(StatusCode.READCARD_READING.code, "读卡板正在升级中，请稍后...")
            return
        }
        notifyReadState(StatusCode.READCARD_READING.code, "开启读卡")
        readState = 0
        onRetry()
    }

    /**
     * Runs one read attempt on the executor. reset = false does a full cycle: it clears dn, starts
     * the timer, drops cached sector data and finds a card first. reset = true keeps the current
     * uuid and goes straight to the cache check and the socket connect. Any earlier task is
     * cancelled and the socket disconnected first, so only one attempt runs at a time.
     */
    override fun clearPendingMessages(reset: Boolean) {
        readingSectors = false
        SdkMessageQueue.instance.clear()
        decodeFuture?.takeIf { !(it.isDone) }?.cancel(true)
        // With USB closed, it reports a failure and submits no task.
        if (!Constant.OPEN_USB) {
            notifyReadState(
                StatusCode.READCARD_FAILE.code,
                "USB异常，请检查设备" + StatusCode.USB_NOINTERFACE_CODE.code
            )
            return
        }
        if (!reset) {
            dn = ""
            // startTime is read by the cache path below to fill distime.
            startTime = SystemClock.elapsedRealtime()
        }
        decodeFuture = executor.submit(Runnable {
            // The task checks idle and upgrade state when it starts, because a stop may come
            // between submitting and running.
            if (idle || ReaderState.isUpgrading) return@Runnable
            try {
                if (!reset) {
                    sector3Data = null
                    sector4Data = null
                    sector5Data = null
                    fingerData = null
                    UsbHidDevice.getInstance().usbReadOtherMsg()
                    var bankCardJson = ""
                    // Continuous mode uses the board's auto-scan messages; single-read mode sends
                    // an explicit UID command instead.
                    if (!keepAlive) {
                        LogUtils.i(TAG, "发送寻卡指令")
                        notifyReadState(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
                        var openAutoScanResult =
                            UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.CMD_OpenAutoScan)
                        // readState counts resends. Starting from 0, the command is sent five
                        // times in all; after the fifth null the check sees 4 > 3, reports failure
                        // and restarts after 400 ms.
                        while (openAutoScanResult == null) {
                            if (readState > 3) {
                                notifyReadState(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                                notifyReadState(StatusCode.READCARD_FAILE.code, "读卡失败1，" + StatusCode.USB_SYSYTEMREEOE_CODE.code)
                                SystemClock.sleep(400L)
                                onRetry()
                                return@Runnable
                            }
                            readState += 1
                            openAutoScanResult =
                                UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.CMD_OpenAutoScan)
                        }
                        // The counter is cleared so the acknowledgement wait below gets its own
                        // five tries.
                        readState = 0
                        lateinit var findCardRegMsg: ByteArray
                        // Waits for the scan acknowledgement: up to five reads with 100 ms sleeps
                        // between them, about 400 ms in total, before it fails and restarts.
                        while (true) {
                            val firstMsg = UsbHidDevice.getInstance().usbReadFirstMsg(64)
                            if (firstMsg != null) {
                                readState = 0
                                findCardRegMsg = firstMsg
                                break
                            }
                            if (readState > 3) {
                                notifyReadState(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                                notifyReadState(StatusCode.READCARD_FAILE.code, "读卡失败2，" + StatusCode.USB_SYSYTEMREEOE_CODE.code)
                                SystemClock.sleep(400L)
                                onRetry()
                                return@Runnable
                            }
                            SystemClock.sleep(100L)
                            readState = readState + 1
                        }
                        // Only the first two bytes are compared with CMD_AutoScan_OK; any other
                        // reply restarts the cycle silently.
                        if (findCardRegMsg[0] != LocalCmd.CMD_AutoScan_OK[0] || findCardRegMsg[1] != LocalCmd.CMD_AutoScan_OK[1]) {
                            onRetry()
                            return@Runnable
                        }
                        LogUtils.i(TAG, "寻卡中")
                        lateinit var deviceCardData: ByteArray
                        // Waits with no limit, polling every 50 ms, until a card appears, the
                        // reader goes idle, or OPEN_USB drops, which counts as a find failure.
                        while (true) {
                            val findCardMsg = UsbHidDevice.getInstance().usbReadFindCardMsg(64)
                            if (findCardMsg != null) {
                                deviceCardData = findCardMsg
                                break
                            }
                            if (idle) return@Runnable
                            if (Constant.OPEN_USB) {
                                SystemClock.sleep(50L)
                                continue
                            }
                            notifyReadState(
                                StatusCode.FIND_CARD_FAIL.code,
                                StatusCode.FIND_CARD_FAIL.msg
                            )
                            onRetry()
                            return@Runnable
                        }
                        LogUtils.i(
                            TAG,
                            "usb寻卡成功：" + BytesUtils.bytesToHexString(deviceCardData)
                        )
                        Constant.count = 0L
                        if (idle) return@Runnable
                        if (deviceCardData[1] != LocalCmd.CMD_AutoScan_ID_OK[1]) {
                            // Not an ID card: probe the enabled card types in turn
                            notifyReadState(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                            if (idle) return@Runnable
                            // -1 means not yet classified. Each probe below runs only while the
                            // slot is still -1, in the order LCT, bank, SB, M1, with the IC
                            // fallback last, so the first match wins.
                            this.icCardSlot = -1
                            uuid = ""
                            if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_LCT) && this.icCardSlot == -1) {
                                UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.GreenCityPass)
                                val lctCardResult = UsbHidDevice.getInstance().usbReadMsg(64)
                                // Accepted only if the reply is longer than 20 bytes and starts
                                // with bytes 21 and 0. The uuid is hex characters 24 to 40, that
                                // is reply bytes 12 to 19, and lctAuth is uuid characters 4 to 8,
                                // that is reply bytes 14 and 15.
                                if (lctCardResult != null && lctCardResult.size > 20 && lctCardResult[0] == LocalCmd.GreenCityPass[0] && lctCardResult[1] == 0.toByte()) {
                                    val lctHex = BytesUtils.bytesToHexString(lctCardResult)
                                    uuid = lctHex.subSequence(24, 40).toString()
                                    val lctAuth = this.uuid.subSequence(4, 8).toString()
                                    // If lctAuth matches none of these, uuid is set but the slot
                                    // stays -1, so later probes run and may overwrite uuid.
                                    if (lctAuth == "6604") {
                                        this.icCardSlot = StatusCode.CARD_LCT_STUDENT.code
                                    } else if (lctAuth == "6605") {
                                        this.icCardSlot = StatusCode.CARD_LCT_OLD.code
                                    } else if (lctAuth.startsWith("66")) {
                                        this.icCardSlot = StatusCode.CARD_LCT_NORMAL.code
                                    }
                                }
                            }
                            // Runs only when pbocAppSelect returns a non-negative value. The
                            // certificate map plus transaction detail is serialised to JSON and
                            // used as the uuid; if serialisation throws, bankCardJson stays empty,
                            // so the success report at the end is skipped.
                            if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_BANK) && this.icCardSlot == -1 && pbocUtil.pbocAppSelect() >= 0) {
                                val bankCardInfo = pbocUtil.pbocCertificateNum()
                                bankCardInfo["transDetail"] = pbocUtil.pbocGetTransDetail()
                                try {
                                    bankCardJson = JsonUtils.gson.toJson(bankCardInfo)
                                } catch (e: Exception) {
                                    LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
                                }
                                if (!bankCardInfo.isEmpty()) {
                                    this.icCardSlot = StatusCode.CARD_BANK.code
                                    uuid = bankCardJson
                                }
                            }
                            if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_SB) && this.icCardSlot == -1) {
                                UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.SocialCardId)
                                val sbCardResult = UsbHidDevice.getInstance().usbReadMsg(64)
                                // Needs first bytes 20 and 0. The uuid is hex characters 14 to 40
                                // of the reply, that is bytes 7 to 19, or 26 characters.
                                if (sbCardResult != null && sbCardResult[0] == LocalCmd.SocialCardId[0] && sbCardResult[1] == 0.toByte()) {
                                    this.icCardSlot = StatusCode.CARD_SB.code
                                    val sbHex = BytesUtils.bytesToHexString(sbCardResult)
                                    uuid = sbHex.subSequence(14, 40).toString()
                                }
                            }
                            if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_M1) && this.icCardSlot == -1) {
                                UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.M1CardNo)
                                val m1CardResult = UsbHidDevice.getInstance().usbReadMsg(64)
                                // Accepted when both leading bytes are non-zero. The uuid becomes
                                // the first 7 bytes of the scan reply (14 hex characters), a
                                // comma, then the first 8 bytes of the M1 reply (16 hex
                                // characters).
                                if (m1CardResult != null && m1CardResult[0] != 0.toByte() && m1CardResult[1] != 0.toByte()) {
                                    this.icCardSlot = StatusCode.CARD_M1.code
                                    val employeeNo = BytesUtils.bytesToHexString(deviceCardData)
                                    uuid = employeeNo.subSequence(0, 14).toString()
                                    val cardNo = BytesUtils.bytesToHexString(m1CardResult)
                                    uuid = this.uuid + "," + cardNo.subSequence(0, 16).toString()
                                }
                            }
                            // IC fallback: scan reply byte 2 holds the UID length and the UID
                            // starts at byte 3. For example, a length byte of 04 gives hex
                            // characters 6 to 14, which are bytes 3 to 6.
                            if (this.icCardSlot == -1) {
                                this.icCardSlot = StatusCode.CARD_IC.code
                                val icCardInfo = BytesUtils.bytesToHexString(deviceCardData)
                                val uidLength = BytesUtils.hexToDec(icCardInfo.subSequence(4, 6).toString())
                                uuid = icCardInfo.subSequence(6, uidLength * 2 + 6).toString()
                            }
                            // Success needs both a slot and a non-empty uuid. Either way the
                            // branch sleeps 50 ms and calls onRetry; in this continuous branch
                            // that waits for the next card.
                            if (this.icCardSlot != -1 && this.uuid.length > 0) {
                                notifyReadState(StatusCode.READCARD_SUCCESS.code, "其他类型卡类型，解码完成")
                                handler.sendEmptyMessage(1004)
                                onReadComplete()
                            }
                            SystemClock.sleep(50L)
                            onRetry()
                            return@Runnable
                        }
                        // ID card: the 8-byte UID sits at offset 3 of the scan reply.
                        val uidBytes = ByteArray(8)
                        System.arraycopy(deviceCardData, 3, uidBytes, 0, 8)
                        uuid = BytesUtils.bytesToHexString(uidBytes)
                        LogUtils.i(TAG, "寻卡成功")
                        // The timer restarts once the card is found, so distime in the cache path
                        // measures from this point.
                        startTime = SystemClock.elapsedRealtime()
                    } else {
                        // Single-read branch: sends Cmd_Uid and tries once more if the first read
                        // returns null.
                        notifyReadState(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
                        UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.Cmd_Uid)
                        var cardUidResult = UsbHidDevice.getInstance().usbReadUidMsg(64)
                        if (cardUidResult == null) {
                            UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.Cmd_Uid)
                            cardUidResult = UsbHidDevice.getInstance().usbReadUidMsg(64)
                            if (cardUidResult == null) {
                                // Both UID reads failed. The same type probes run as in the scan
                                // branch, except that there is no M1 probe and the IC probe sends
                                // its own Cmd_ic command. The branch always ends by setting idle,
                                // because this is a single read.
                                this.icCardSlot = -1
                                uuid = ""
                                if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_LCT) && this.icCardSlot == -1) {
                                    UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.GreenCityPass)
                                    val lctCardResult = UsbHidDevice.getInstance().usbReadMsg(64)
                                    if (lctCardResult != null && lctCardResult.size > 20 && lctCardResult[0] == LocalCmd.GreenCityPass[0] && lctCardResult[1] == 0.toByte()) {
                                        val lctHex = BytesUtils.bytesToHexString(lctCardResult)
                                        uuid = lctHex.subSequence(24, 40).toString()
                                        val lctAuth = this.uuid.subSequence(4, 8).toString()
                                        if (lctAuth == "6604") {
                                            this.icCardSlot = StatusCode.CARD_LCT_STUDENT.code
                                        } else if (lctAuth == "6605") {
                                            this.icCardSlot = StatusCode.CARD_LCT_OLD.code
                                        } else if (lctAuth.startsWith("66")) {
                                            this.icCardSlot = StatusCode.CARD_LCT_NORMAL.code
                                        }
                                    }
                                }
                                if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_BANK) && this.icCardSlot == -1 && pbocUtil.pbocAppSelect() >= 0) {
                                    val bankCardInfo = pbocUtil.pbocCertificateNum()
                                    bankCardInfo["transDetail"] = pbocUtil.pbocGetTransDetail()
                                    try {
                                        bankCardJson = JsonUtils.gson.toJson(bankCardInfo)
                                    } catch (e: Exception) {
                                        LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
                                    }
                                    if (!bankCardInfo.isEmpty()) {
                                        this.icCardSlot = StatusCode.CARD_BANK.code
                                        uuid = bankCardJson
                                    }
                                }
                                if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_SB) && this.icCardSlot == -1) {
                                    UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.SocialCardId)
                                    val sbCardResult = UsbHidDevice.getInstance().usbReadMsg(64)
                                    if (sbCardResult != null && sbCardResult[0] == LocalCmd.SocialCardId[0] && sbCardResult[1] == 0.toByte()) {
                                        this.icCardSlot = StatusCode.CARD_SB.code
                                        val sbHex = BytesUtils.bytesToHexString(sbCardResult)
                                        uuid = sbHex.subSequence(14, 40).toString()
                                    }
                                }
                                if (this.icCardSlot == -1) {
                                    UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.Cmd_ic)
                                    val icCardResult = UsbHidDevice.getInstance().usbReadMsg(64)
                                    if (icCardResult != null) {
                                        // The IC reply must start with the two bytes of Cmd_ic_OK;
                                        // otherwise the read fails and the cycle stops.
                                        if (icCardResult[0] != LocalCmd.Cmd_ic_OK[0] || icCardResult[1] != LocalCmd.Cmd_ic_OK[1]) {
                                            notifyReadState(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                                            notifyReadState(StatusCode.READCARD_FAILE.code, "解码失败")
                                            idle = true
                                            return@Runnable
                                        }
                                        notifyReadState(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                                        val icCardInfo = BytesUtils.bytesToHexString(icCardResult)
                                        // Here the length is byte 3 and the UID starts at byte 4.
                                        // For example, a length byte of 07 gives hex characters 8
                                        // to 22, which are bytes 4 to 10.
                                        val uidLength = BytesUtils.hexToDec(icCardInfo.subSequence(6, 8).toString())
                                        uuid = icCardInfo.subSequence(8, uidLength * 2 + 8).toString()
                                        this.icCardSlot = StatusCode.CARD_IC.code
                                    }
                                }
                                if (this.icCardSlot != -1 && this.uuid.length > 0) {
                                    notifyReadState(StatusCode.READCARD_SUCCESS.code, "其他类型卡类型，解码完成")
                                    handler.sendEmptyMessage(1004)
                                    onReadComplete()
                                } else {
                                    notifyReadState(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                                    notifyReadState(StatusCode.READCARD_FAILE.code, "解码失败")
                                }
                                idle = true
                                return@Runnable
                            }
                        }
                        // The Cmd_Uid reply carries the 8-byte UID at offset 2, one byte earlier
                        // than the auto-scan reply.
                        val analysisData = ByteArray(8)
                        System.arraycopy(cardUidResult, 2, analysisData, 0, 8)
                        uuid = BytesUtils.bytesToHexString(analysisData)
                        startTime = SystemClock.elapsedRealtime()
                    }
                    notifyReadState(
                        StatusCode.FIND_CARD_SUCCESS.code,
                        StatusCode.FIND_CARD_SUCCESS.msg
                    )
                    notifyReadState(StatusCode.READCARD_START.code, "读卡中...")
                }
                // The same card again: answer from the cached result
                if (Constant.isOpenLocalCache) {
                    // A cache hit needs the cached record's uuid to equal the current uuid; with
                    // reset = true, uuid is the one from the last find.
                    if (idCardData?.uuid == uuid) {
                        // distime is the time since startTime, the moment the card was found or
                        // the cycle started.
                        idCardData?.distime = SystemClock.elapsedRealtime() - startTime
                        onReadComplete()
                        notifyReadState(StatusCode.READCARD_SUCCESS.code, "解码完成")
                        handler.sendEmptyMessage(1001)
                        // Single read ends here; continuous mode goes back to waiting for a card.
                        if (keepAlive) {
                            idle = true
                        } else {
                            onRetry()
                        }
                        return@Runnable
                    }
                }
                // A cache miss drops the old record before a new server read.
                idCardData = null
                // readStage counts socket attempts for one card. onRetry sets it to 0, so entries
                // raise it to 1, 2, 3 and 4 and connect each time; the entry that finds 4 reports
                // failure.
                if (readStage <= 3) {
                    readStage += 1
                } else {
                    LogUtils.i(TAG, "任务失败")
                    notifyReadState(
                        StatusCode.READCARD_FAILE.code,
                        "读卡失败" + StatusCode.SOCKET_SYS_CODE.code
                    )
                    if (keepAlive) {
                        idle = true
                    } else {
                        onRetry()
                    }
                    return@Runnable
                }
                LogUtils.i(TAG, "socket开启")
                // Opens the server connection with this driver passed in; the server steps
                // continue in onReadReady, onSocketDataReceived and handleSocketStep3.
                SdkMessageQueue.instance.register(this)
            } catch (exception: Exception) {
                // Any throw in the task ends the attempt: it reports the error and either goes
                // idle or restarts, depending on keepAlive.
                notifyReadState(
                    StatusCode.READCARD_FAILE.code,
                    "未知异常" + exception.message
                )
                LogUtils.e(TAG, "未知异常" + exception.message)
                if (keepAlive) {
                    idle = true
                } else {
                    onRetry()
                }
            }
        })
    }

    /**
     * Second server step. It takes 8 bytes from offset 10 of the server payload, appends them to
     * CMD_USB_READ[1] and sends that to the board. The board's answer is wrapped with socketCmd(1,
     * …) and sent, then the method waits for the response under the given key and passes a
     * successful response to handleSocketStep3.
     */
    override fun onSocketDataReceived(data: RepSocketData?) {
        LogUtils.i(
            TAG,
            "当前解码进度===========================2==========================="
        )
        try {
            val readContentCommand = LocalCmd.CMD_USB_READ[1]
            val responsePayload = data?.data
            val checkData = ByteArray(8)
            // A null payload, or one shorter than 18 bytes, throws here and lands in the catch,
            // which retries.
            System.arraycopy(responsePayload, 10, checkData, 0, 8)
            val readContentResult =
                ReadCardUtils.localCmdUsb(0, 1, readContentCommand + checkData)
            if (readContentResult == null) {
                notifyReadState(
                    StatusCode.READCARD_READING.code,
                    "本地通信检查1失败,重试中${StatusCode.LOCAL_DATA_ERROR.code}"
                )
                clearPendingMessages(true)
                return
            }
            val socketJson = ReadCardUtils.socketCmd(1, readContentResult)
            SdkMessageQueue.instance.enqueue(socketJson!!)
            val response = SdkMessageQueue.instance.awaitRemoteResult("BBB2")
            if (response == null) {
                notifyReadState(StatusCode.READCARD_READING.code, "服务器解码失败2，重试中")
                clearPendingMessages(true)
                return
            }
            if (!response.success) {
                // Token expiry, busy and timeout replies are retried through
                // clearPendingMessages(true), which uses up readStage attempts. Any other failure
                // ends this card's read.
                if (isTokenExpired(response.msg) || isBusy(response.msg) || isOutTime(response.msg)) {
                    clearPendingMessages(true)
                    return
                }
                SdkMessageQueue.instance.clear()
                notifyReadState(StatusCode.READCARD_FAILE.code, "读卡失败，" + response.msg)
                if (keepAlive) {
                    idle = true
                } else {
                    onRetry()
                }

                return
            }
            handleSocketStep3(response)
        } catch (exception: Exception) {
            LogUtils.e(TAG, "---------------------------服务器解码异常:2")
            notifyReadState(
                StatusCode.READCARD_READING.code,
                "服务器 解码异常，重试中"
            )
            clearPendingMessages(true)
        }
    }

    /**
     * Third server step. It does the same 8-byte extraction into CMD_USB_READ[2], checks the board
     * answer, then reads the card sectors either in one pass or one by one, depending on
     * Constant.isOneReadAllCardData.
     */
    fun handleSocketStep3(data: RepSocketData?) {
        LogUtils.i(
            TAG,
            "当前解码进度===========================3==========================="
        )

        try {
            val readContentCommand = LocalCmd.CMD_USB_READ[2]
            val responsePayload = data?.data
            val checkData = ByteArray(8)
            System.arraycopy(responsePayload, 10, checkData, 0, 8)
            val readContentResult =
                ReadCardUtils.localCmdUsb(0, 2, readContentCommand + checkData)
            if (readContentResult == null) {
                notifyReadState(
                    StatusCode.READCARD_READING.code,
                    "本地通信检查2失败，重试中${StatusCode.LOCAL_DATA_ERROR.code}"
                )
                clearPendingMessages(true)
                return
            }
            // Must be set before either read starts, because onSectorRead drops every call while
            // it is false.
            readingSectors = true
            if (Constant.isOneReadAllCardData) {
                readAllSectors()
            } else {
                readSectorsSequentially()
            }
        } catch (exception: Exception) {
            LogUtils.e(TAG, "---------------------------服务器解码异常:3")
            notifyReadState(
                StatusCode.READCARD_READING.code,
                "服务器 解码异常，重试中"
            )
            clearPendingMessages(true)
        }
    }

    /**
     * field both indexes CMD_USB_READ and picks the cache slot: 3, 4 and 5 go to the sector
     * fields, 6 to fingerData, and any other field is read but not stored. A null reply stops
     * sector reading and starts a reconnect.
     */
    override fun onSectorRead(field: Int) {
        if (!readingSectors) return
        val sectorCommand = LocalCmd.CMD_USB_READ[field]
        val sectorData = ReadCardUtils.localCmdUsb(0, field, sectorCommand)
        when (field) {
            3 -> sector3Data = sectorData
            4 -> sector4Data = sectorData
            5 -> sector5Data = sectorData
            6 -> fingerData = sectorData
        }
        if (sectorData == null) {
            readingSectors = false
            notifyReadState(StatusCode.READCARD_READING.code, "扇区数据异常，重试中")
            clearPendingMessages(true)
        }
    }

    override fun readM1Block(block: Int) = boardBlock(byteArrayOf(0x21, block.toByte())).copyOf(16)

    override fun writeM1Block(block: Int, data: ByteArray) {
        boardBlock(byteArrayOf(0x22, block.toByte()) + data)
    }

    /** An M1 job reads each answer in turn: auto scan is closed and the reports left unread are dropped first. */
    override fun quietForM1() {
        UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.CMD_CloseAutoScan)
        UsbHidDevice.getInstance().usbReadOtherMsg()
    }

    /**
     * In single-read mode (keepAlive), any final success or failure sets idle. That ends the
     * task's loops and makes later onRetry calls do nothing.
     */
    override fun notifyReadState(state: Int, msg: String) {
        super.notifyReadState(state, msg)
        if ((StatusCode.READCARD_FAILE.code == state || StatusCode.READCARD_SUCCESS.code == state) && keepAlive) {
            idle = true
        }
    }

    /**
     * Sends the move-card on or off command with its explicit length, then reads the board's
     * answer.
     */
    fun moveCard(need: Boolean) {
        if (need) {
            UsbHidDevice.getInstance()
                .usbWriteMsg(LocalCmd.CMD_MOVEN_CARD, LocalCmd.CMD_MOVEN_CARD.size)
        } else {
            UsbHidDevice.getInstance()
                .usbWriteMsg(LocalCmd.CMD_Close_MOVEN_CARD, LocalCmd.CMD_Close_MOVEN_CARD.size)
        }
        UsbHidDevice.getInstance().usbReadOtherMsg()
    }

    /**
     * With voice enabled, sends Cmd_voice; if that write returns null, it sends once more without
     * checking the second result.
     */
    override fun onReadComplete() {
        if (Constant.OPEN_VOICE && UsbHidDevice.getInstance()
                .usbWriteMsg(LocalCmd.Cmd_voice) == null
        ) {
            UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.Cmd_voice)
        }
    }

}
