/*
 * Reads cards through a USB HID reader reached via UsbHidDevicedk, combining local device commands
 * with a remote exchange carried by SdkMessageQueue. startCardDetect leads through restartReadCard
 * and onRetry to clearPendingMessages(false), which submits one executor task that polls for a
 * card and handles it by its first data byte: tag 1 and tag 4 cards finish locally, while a tag 2
 * card is answered from cache or handed to the queue. The remote phase is carried by onReadReady,
 * which prepares the dn request, and by onSocketDataReceived and forwardDkCommand, ending in
 * per-sector reads in onSectorRead. These methods share fields not declared here (idle, keepAlive,
 * readingSectors, decodeFuture, dn, uuid and the sector buffers) between the calling thread and
 * the task. Most failures funnel into clearPendingMessages, whose flag chooses between repeating
 * only the remote phase and searching for a card again.
 */
package app.card.task

import android.content.Context
import android.os.SystemClock
import android.text.TextUtils
import app.card.reader.BaseCardReader
import app.card.reader.CardReader.ReaderFacade
import app.sdk.reader.nfc.card.PassportReader
import draraTra.draraTra.readcard.SdkMessageQueue
import app.card.core.ReaderState
import com.vallerex.bean.RepSocketData
import com.vallerex.bean.isBusy
import com.vallerex.bean.isOutTime
import com.vallerex.bean.isTokenExpired
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.constants.NFcCmd
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode.*
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.SocketDataListener
import com.vallerex.local.usb_dk.UsbHidDevicedk
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils

class UsbDkReadCard : BaseCardReader(), SocketDataListener {

    /**
     * Construction alone writes the global Constant.READCARD_TYPE, so creating an instance
     * switches the process-wide read type to USB_DK.
     */
    init {
        Constant.READCARD_TYPE = ReadCardType.USB_DK
    }

    /**
     * The endpoint is overwritten in both Constant and SpManager only when ip is non-empty and
     * port is nonzero; otherwise the previously stored endpoint stays. Device id, token and appid
     * are always stored before device setup is handed to UsbHidDevicedk together with
     * initListener.
     */
    override fun initReaderWithIp(context: Context, appid: String, ip: String, port: Int, initListener: InitListener) {
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }
        val deviceId = DevicesUtils.getDeviceId(context)
        SpManager.deviceId = deviceId
        SpManager.token = ""
        SpManager.appid = appid
        UsbHidDevicedk.getInstance().initDevice(context, appid, initListener)
    }

    /**
     * Makes sure dn holds a 64-character hex string before the remote request is built, reading it
     * from the device only when the stored value is missing or has another length. Every failure
     * path empties dn and calls clearPendingMessages(true), so the next attempt reads it again.
     */
    override fun onReadReady() {
        try {
            // The length check pairs with the 32-byte read below: 32 bytes become 64 hex
            // characters, so a stored value of any other length forces a fresh read.
            if (TextUtils.isEmpty(dn) || dn!!.length != 64) {
                //读取DN扇区
                UsbHidDevicedk.getInstance().usbWriteDKAPDUMsg(NFcCmd.CMD_SectorDN)
                // The sector select reply is checked only for presence; its content is not
                // inspected.
                if (UsbHidDevicedk.getInstance().usbReadDKMsg(64).second != null) {
                    //读取DN
                    UsbHidDevicedk.getInstance().usbWriteDKAPDUMsg(NFcCmd.CMD_READ_DN)
                    val dnResult = UsbHidDevicedk.getInstance().usbReadDKMsg(64)
                    if (dnResult.second != null && dnResult.second!!.size == 32) {
                        //DN全为0
                        if (BytesUtils.isByteArrayAllZero(dnResult.second!!)) {
                            dn = ""
                            notifyReadState(READCARD_READING.code, "")
                            clearPendingMessages(true)
                            return
                        } else {
                            val dnBytes = BytesUtils.bytesToHexString(dnResult.second!!)
                            // When the new value differs from the stored one, the sector buffers
                            // from the previous read are dropped so they cannot be reused; an
                            // equal value keeps them.
                            if (dnBytes != dn) {
                                //重置已读扇区数据
                                sector3Data = null
                                sector4Data = null
                                sector5Data = null
                                fingerData = null
                            }
                            dn = dnBytes
                            LogUtils.i("readcard", "" + dn)
                        }
                    } else {
                        notifyReadState(READCARD_READING.code, "" + LOCAL_DATA_ERROR.code)
                        dn = ""
                        clearPendingMessages(true)
                        return
                    }
                } else {
                    //读取DN扇区失败
                    notifyReadState(READCARD_READING.code, "" + LOCAL_DATA_ERROR.code)
                    dn = ""
                    clearPendingMessages(true)
                    return
                }
            }
            // dn is turned back into bytes (64 hex characters give 32 bytes) and wrapped with
            // command code -1; pendingRequest must hold it before processRemoteResult is called.
            val socketDnCmd = ReadCardUtils.socketCmd(-1, BytesUtils.hexStringToBytes(dn))
            pendingRequest = socketDnCmd
            LogUtils.e("readcard", "-------------------------socketDnCmd")
            processRemoteResult()
        } catch (e: Exception) {
            notifyReadState(READCARD_READING.code, "")
            clearPendingMessages(true)
        }
    }

    /**
     * Resets the stage counters and dn, then clearPendingMessages(false) schedules a full card
     * search. When idle it does nothing, and that is what ends the retry chain after readCardStop
     * or after a keepAlive completion.
     */
    override fun onRetry() {
        LogUtils.i("readcard", "")
        try {
            if (idle) return
            pendingRequest = ""
            readStage = 0
            readState = 0
            dn = ""
            clearPendingMessages(false)
        } catch (e: Exception) {
            notifyReadState(READCARD_FAILE.code, "" + UNKONW_ERROR.code)
            LogUtils.e("readcard", "" + e.message)
            // Idle after the failure, so that this retry ends instead of failing again.
            idle = true
            onRetry()
        }
    }

    /**
     * readingSectors false breaks sector loops at their next check, and idle true makes both the
     * executor task and onRetry return early.
     */
    override fun readCardStop() {
        LogUtils.i("readcard", "")
        readingSectors = false
        idle = true
        listener = null
        // keyPrefixB is written and one 64-byte reply read on the calling thread, before the queue
        // is cleared and any running task is cancelled with interruption.
        UsbHidDevicedk.getInstance().usbWriteMsg(CardKeys.keyPrefixB)
        UsbHidDevicedk.getInstance().usbReadMsg(64)
        SdkMessageQueue.instance.clear()
        decodeFuture?.let { if (!it.isDone) it.cancel(true) }
        notifyReadState(READCARD_READING.code, "读卡关闭成功")
    }

    /**
     * Returns at once without a listener, so it only restarts a detection that was started.
     * readState is zeroed so the find loop gets its full four polls.
     */
    fun restartReadCard() {
        if (listener == null) return
        notifyReadState(READCARD_READING.code, "")
        readState = 0
        onRetry()
    }

    /**
     * A task still in flight is left running; only when none is running and reading is active is
     * detection restarted from scratch.
     */
    override fun stopReader() {
        if (decodeFuture != null && !decodeFuture!!.isDone) {
            return
        }
        if (!idle && listener != null) {
            restartReadCard()
        }
    }

    /**
     * Setting Constant.OPEN_USB to false makes any later clearPendingMessages report
     * USB_NOINTERFACE_CODE instead of scheduling work. The task is cancelled before the USB device
     * is restarted and then closed, in that order.
     */
    override fun readCardReleaseDestory() {
        idCardData = null
        listener = null
        Constant.OPEN_USB = false
        decodeFuture?.let { if (!it.isDone) it.cancel(true) }
        UsbHidDevicedk.getInstance().restartUsb()
        UsbHidDevicedk.getInstance().closeUsb()
    }

    override fun onReadComplete() {
        Constant.OPEN_VOICE
    }

    /**
     * Strips the framing from a remote reply, 3 leading bytes and 1 trailing byte, and sends the
     * rest to the reader; a 20-byte payload gives a 16-byte APDU copied from indexes 3 to 18. A
     * non-null device reply starts sector reading, all at once or one sector after another
     * depending on Constant.isOneReadAllCardData.
     */
    fun forwardDkCommand(data: RepSocketData?) {
        LogUtils.i("readcard", "当前解码进度===========================3===========================")
        try {
            val apduBytes = data?.data
            // A null payload or one shorter than 4 bytes throws here and lands in the catch, which
            // restarts the remote phase.
            val apdu = ByteArray(apduBytes!!.size - 4)
            System.arraycopy(apduBytes, 3, apdu, 0, apdu.size)
            UsbHidDevicedk.getInstance().usbWriteDKAPDUMsg(apdu)
            if (UsbHidDevicedk.getInstance().usbReadDKMsg(64).second == null) {
                notifyReadState(READCARD_READING.code, "本地通信检查2失败，重试中" + LOCAL_DATA_ERROR.code)
                clearPendingMessages(true)
                return
            }
            // Set before sector reading starts, since onSectorRead returns at once while it is
            // false.
            readingSectors = true
            if (Constant.isOneReadAllCardData) {
                readAllSectors()
            } else {
                readSectorsSequentially()
            }
        } catch (e: Exception) {
            LogUtils.e("readcard", "")
            notifyReadState(READCARD_READING.code, "")
            clearPendingMessages(true)
        }
    }

    /**
     * Reads one sector numbered 3 to 6, with sector 3 using row 0 of CMD_READ_DATA and levelTable
     * and sector 6 using row 3. The reply to step 0 is only checked, while replies from step 1
     * onward are joined into the sector data.
     */
    override fun onSectorRead(sectorNo: Int) {
        if (!readingSectors) return
        val steps = NFcCmd.CMD_READ_DATA[sectorNo - 3]
        val keys = CardKeys.levelTable[sectorNo - 3]
        var allData: ByteArray? = null
        for (i in steps.indices) {
            if (!readingSectors) break
            UsbHidDevicedk.getInstance().usbWriteDKAPDUMsg(steps[i])
            // Step 0 goes through usbReadDKMsg and takes its second element, later steps through
            // usbReadMsg2; both get the levelTable entry for that step.
            val received = if (i == 0) UsbHidDevicedk.getInstance().usbReadDKMsg(keys[i]).second else UsbHidDevicedk.getInstance().usbReadMsg2(keys[i])
            if (i == 0) {
                // A missing step-0 reply leaves allData null, which the check below turns into a
                // restart.
                if (received == null) {
                    readingSectors = false
                    break
                }
            } else {
                if (received == null) {
                    readingSectors = false
                    allData = null
                    break
                }
                // Step 1 starts the buffer and later steps append, so replies of 16, 16 and 8
                // bytes give 40 bytes.
                allData = if (i == 1) received else allData?.plus(received)
            }
        }
        // The result is stored even when null, so a failed read also clears that sector's earlier
        // data.
        when (sectorNo) {
            3 -> sector3Data = allData
            4 -> sector4Data = allData
            5 -> sector5Data = allData
            6 -> fingerData = allData
        }
        // Null also covers a loop ended early because readingSectors turned false elsewhere. After
        // readCardStop the resulting clearPendingMessages(true) submits a task that returns at
        // once because idle is set.
        if (allData == null) {
            notifyReadState(READCARD_READING.code, "本地通讯失败,重试中" + LOCAL_DATA_ERROR.code)
            readingSectors = false
            clearPendingMessages(true)
        }
    }

    /**
     * Forwards the APDU in a remote reply to the reader, using the same 3-byte head and 1-byte
     * tail strip as forwardDkCommand. It keeps the first 8 bytes of that reply and of the
     * internal-authentication reply, sends the 16 bytes as command 1, blocks on
     * awaitRemoteResult("BBB2") and, on success, passes that result to forwardDkCommand.
     */
    override fun onSocketDataReceived(repSocketData: RepSocketData?) {
        LogUtils.i("readcard", "当前解码进度===========================2===========================")
        try {
            val apduBytes = repSocketData?.data
            val apdu = ByteArray(apduBytes!!.size - 4)
            System.arraycopy(apduBytes, 3, apdu, 0, apdu.size)
            UsbHidDevicedk.getInstance().usbWriteDKAPDUMsg(apdu)
            val findResultHex = UsbHidDevicedk.getInstance().usbReadDKMsg(64).second
            if (findResultHex == null) {
                notifyReadState(READCARD_READING.code, "本地通信失败1,重试中" + LOCAL_DATA_ERROR.code)
                clearPendingMessages(true)
                return
            }
            // copyOfRange(0, 8) throws on a reply shorter than 8 bytes, and the catch then
            // restarts the remote phase.
            val findData = findResultHex.copyOfRange(0, 8)
            LogUtils.i("readcard", "--------findDataCopy长度: ${findData.size}")
            UsbHidDevicedk.getInstance().usbWriteDKAPDUMsg(NFcCmd.CMD_InternalAuthentic)
            val inAuthenticResultHex = UsbHidDevicedk.getInstance().usbReadDKMsg(64).second
            if (inAuthenticResultHex == null) {
                notifyReadState(READCARD_READING.code, "本地通信失败2,重试中" + LOCAL_DATA_ERROR.code)
                clearPendingMessages(true)
                return
            }
            val inCheckDataCopy = inAuthenticResultHex.copyOfRange(0, 8)
            LogUtils.i("readcard", "--------inCheckDataCopy长度: ${inCheckDataCopy.size}")
            val checkData = findData + inCheckDataCopy
            val socketDnCmd = ReadCardUtils.socketCmd(1, checkData)
            // This call blocks until awaitRemoteResult returns; a null result is handled as a
            // restart of the remote phase.
            SdkMessageQueue.instance.enqueue(socketDnCmd!!)
            val result = SdkMessageQueue.instance.awaitRemoteResult("BBB2")
            if (result == null) {
                notifyReadState(READCARD_READING.code, "")
                clearPendingMessages(true)
                return
            }
            // Token-expired, busy and timed-out replies repeat only the remote phase, while
            // readStage keeps counting so repeated attempts end in SOCKET_SYS_CODE. Any other
            // message is a final failure: the queue is cleared, the message reported, then a full
            // retry follows, or the reader goes idle when keepAlive is set.
            if (!result.success) {
                if (isTokenExpired(result.msg)
                    || isBusy(result.msg)
                    || isOutTime(result.msg)) {
                    clearPendingMessages(true)
                    return
                } else {
                    SdkMessageQueue.instance.clear()
                    notifyReadState(READCARD_FAILE.code, "" + result.msg)
                    if (!keepAlive) onRetry() else idle = true
                    return
                }
            }
            forwardDkCommand(result)
        } catch (e: Exception) {
            LogUtils.e("readcard", "")
            notifyReadState(READCARD_READING.code, "")
            clearPendingMessages(true)
        }
    }

    /**
     * Synchronized so two concurrent starts cannot both pass the idle check. Listener and context
     * are replaced on every call, but a new cycle starts only when idle, so a call during a read
     * only swaps the listener; keepAlive is reset to false on each start.
     */
    @Synchronized
    override fun startCardDetect(context: Context, listener: ReadCardListener) {
        ReaderFacade.startCardDetect(context, listener)
        this.listener = listener
        this.context = context.applicationContext
        if (!idle) return
        idle = false
        keepAlive = false
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        restartReadCard()
    }

    /**
     * With keepAlive, a final success or failure report also sets idle, which ends the cycle
     * because the task's loops and onRetry check it.
     */
    override fun notifyReadState(code: Int, msg: String) {
        super.notifyReadState(code, msg)
        if ((READCARD_FAILE.code == code || READCARD_SUCCESS.code == code) && keepAlive) idle = true
    }

    /**
     * isSocketError true repeats only the remote phase for the card already found: dn, startTime
     * and the sector buffers are kept and the find loop is skipped. false also empties dn,
     * restarts the clock and runs the full card search. Either way the previous task is cancelled
     * before a new one is submitted, and nothing is scheduled while Constant.OPEN_USB is false.
     */
    override fun clearPendingMessages(isSocketError: Boolean) {
        readingSectors = false
        SdkMessageQueue.instance.clear()
        decodeFuture?.let { if (!it.isDone) it.cancel(true) }
        if (!Constant.OPEN_USB) {
            notifyReadState(READCARD_FAILE.code, "" + USB_NOINTERFACE_CODE.code)
            return
        }
        if (!isSocketError) {
            dn = ""
            startTime = SystemClock.elapsedRealtime()
        }
        // The task checks idle and ReaderState.isUpgrading when it starts, so work queued after a
        // stop or during an upgrade returns without touching the device.
        decodeFuture = executor.submit {
            if (idle || ReaderState.isUpgrading) return@submit
            try {
                if (!isSocketError) {
                    sector3Data = null
                    sector4Data = null
                    sector5Data = null
                    fingerData = null
                    UsbHidDevicedk.getInstance().usbReadOtherMsg()
                    notifyReadState(FIND_CARD_START.code, FIND_CARD_START.msg)
                    // Each pass writes keyPrefixA and reads with a timeout argument of 200.
                    // readState counts failed polls with 100 ms sleeps between them, and the
                    // fourth failure reports FIND_CARD_FAIL and READCARD_FAILE, then retries after
                    // 400 ms.
                    findLoop@ while (true) {
                        if (idle) return@submit
                        UsbHidDevicedk.getInstance().usbWriteMsg(CardKeys.keyPrefixA)
                        var IDInfo: ByteArray? = UsbHidDevicedk.getInstance().usbReadMsg(64, 200)
                        var isReadComplete = false
                        if (IDInfo != null) {
                            val hex: String = BytesUtils.bytesToHexString(IDInfo)
                            isReadComplete = hex.startsWith("")
                        }
                        if (!isReadComplete) {
                            readState++
                            Thread.sleep(100)
                            if (readState < 4) {
                                continue
                            }
                        }
                        readState = 0
                        if (!isReadComplete) {
                            notifyReadState(FIND_CARD_FAIL.code, FIND_CARD_FAIL.msg)
                            notifyReadState(READCARD_FAILE.code, "读卡失败，自动寻卡开启失败")
                            SystemClock.sleep(400)
                            onRetry()
                            return@submit
                        }
                        LogUtils.i("readcard", "")
                        // Unless Constant.isNeedMoveCard is set, externalAuthKeyA is written and
                        // its reply read once.
                        if (!Constant.isNeedMoveCard) {
                            UsbHidDevicedk.getInstance().usbWriteMsg(CardKeys.externalAuthKeyA)
                            UsbHidDevicedk.getInstance().usbReadMsg(64, 100)
                        }
                        // Polls until idle and accepts only a result whose first element is 0x63
                        // with data; the first data byte then picks the branch. If idle turns true
                        // the loop ends and the task returns before the remote phase.
                        while (!idle) {
                            val result = UsbHidDevicedk.getInstance().usbReadDKMsg(64, 100)
                            if (result.first == 0x63.toByte() && result.second != null) {
                                IDInfo = result.second!!
                                var tagType = IDInfo!![0]
                                LogUtils.i("readcard", "" + BytesUtils.bytesToHexString(IDInfo))
                                when (tagType) {
                                    // Tag 1 first tries the CARD_SB select when that type is
                                    // enabled, and falls back to the CARD_LCT number read if the
                                    // select fails. Every outcome of this branch ends in onRetry,
                                    // so it never reaches the remote phase.
                                    0x1.toByte() -> {
                                        icCardSlot = -1
                                        if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_SB)) {
                                            UsbHidDevicedk.getInstance().usbWriteMsg(
                                                UsbHidDevicedk.getInstance().pushDataFormat(BytesUtils.hexStringToBytes("00A404000F7378312E73682EC9E7BBE1B1A3D5CF"))
                                            )
                                            val selectResult = UsbHidDevicedk.getInstance().usbReadDKMsg(64)
                                            if (PassportReader.isResponseOk(selectResult.second)) {
                                                notifyReadState(FIND_CARD_SUCCESS.code, FIND_CARD_SUCCESS.msg)
                                                // uuid is the hex of the last 13 bytes; a 20-byte
                                                // reply gives bytes 7 to 19, which is 26 hex
                                                // characters.
                                                uuid = BytesUtils.bytesToHexString(IDInfo!!.copyOfRange(IDInfo!!.size - 13, IDInfo!!.size))
                                                icCardSlot = CARD_SB.code
                                                if (icCardSlot != -1 && uuid.length > 0) {
                                                    notifyReadState(READCARD_SUCCESS.code, "其他类型卡类型，解码完成")
                                                    handler.sendEmptyMessage(1004)
                                                    Constant.OPEN_VOICE
                                                }
                                                onRetry()
                                                return@submit
                                            }
                                        }
                                        if (!Constant.hasEnableCardScanType(EnableCardScanType.CARD_LCT)) {
                                            onRetry()
                                            return@submit
                                        }
                                        notifyReadState(FIND_CARD_SUCCESS.code, FIND_CARD_SUCCESS.msg)
                                        UsbHidDevicedk.getInstance().usbWriteMsg(
                                            UsbHidDevicedk.getInstance().pushDataFormat(byteArrayOf())
                                        )
                                        val lctResult = UsbHidDevicedk.getInstance().usbReadDKMsg(64)
                                        if (lctResult.first == null || lctResult.second == null) {
                                            notifyReadState(READCARD_FAILE.code, READCARD_FAILE.msg)
                                            onRetry()
                                            return@submit
                                        }
                                        // Replies shorter than 20 bytes are rejected before bytes
                                        // 8 to 15 become the 16-character uuid.
                                        if (lctResult.second!!.size < 20) {
                                            notifyReadState(READCARD_FAILE.code, READCARD_FAILE.msg)
                                            onRetry()
                                            return@submit
                                        }
                                        uuid = BytesUtils.bytesToHexString(lctResult.second!!.copyOfRange(8, 16))
                                        //按卡号第5-8位区分卡种
                                        val cardTypeCode = uuid.subSequence(4, 8).toString()
                                        // subSequence(4, 8) takes hex characters 4 to 7, that is
                                        // bytes 2 and 3 of the number. 6604 maps to
                                        // CARD_LCT_STUDENT, 6605 to CARD_LCT_OLD and any other
                                        // value starting with 66 to CARD_LCT_NORMAL, while
                                        // anything else leaves icCardSlot at -1 and retries.
                                        if (cardTypeCode == "6604") {
                                            icCardSlot = CARD_LCT_STUDENT.code
                                        } else if (cardTypeCode == "6605") {
                                            icCardSlot = CARD_LCT_OLD.code
                                        } else if (cardTypeCode.startsWith("66")) {
                                            icCardSlot = CARD_LCT_NORMAL.code
                                        }
                                        if (icCardSlot == -1 || uuid.length <= 0) {
                                            onRetry()
                                            return@submit
                                        }
                                        notifyReadState(READCARD_SUCCESS.code, "其他类型卡类型，解码完成")
                                        handler.sendEmptyMessage(1004)
                                        Constant.OPEN_VOICE
                                        onRetry()
                                        return@submit
                                    }
                                    // Tag 4 is completed from data bytes 1 to 4 alone, giving an
                                    // 8-character uuid, with no further device command.
                                    0x4.toByte() -> {
                                        notifyReadState(FIND_CARD_SUCCESS.code, FIND_CARD_SUCCESS.msg)
                                        icCardSlot = CARD_IC.code
                                        uuid = BytesUtils.bytesToHexString(IDInfo!!.copyOfRange(1, 5))
                                        notifyReadState(READCARD_SUCCESS.code, "其他类型卡类型，解码完成")
                                        handler.sendEmptyMessage(1004)
                                        Constant.OPEN_VOICE
                                        onRetry()
                                        return@submit
                                    }
                                    // Tag 2 is the only branch that continues: the reply must be
                                    // exactly 8 bytes, giving a 16-character uuid, before control
                                    // breaks out of findLoop into the cache check and remote
                                    // phase.
                                    0x2.toByte() -> {
                                        val readUUIDCmd = NFcCmd.CMD_READ_UUID
                                        UsbHidDevicedk.getInstance().usbWriteDKAPDUMsg(readUUIDCmd)
                                        val uuidByte = UsbHidDevicedk.getInstance().usbReadDKMsg(64).second
                                        if (uuidByte == null || uuidByte.size != 8) {
                                            notifyReadState(READCARD_FAILE.code, READCARD_FAILE.msg)
                                            onRetry()
                                            return@submit
                                        }
                                        uuid = BytesUtils.bytesToHexString(uuidByte)
                                    }
                                    else -> {
                                        onRetry()
                                        return@submit
                                    }
                                }

                                // Reached only for tag 2; startTime restarts here, so the time
                                // recorded later covers the read from this point.
                                Constant.count = 0L
                                LogUtils.i("readcard", "" + uuid)
                                startTime = SystemClock.elapsedRealtime()
                                notifyReadState(FIND_CARD_SUCCESS.code, FIND_CARD_SUCCESS.msg)
                                notifyReadState(READCARD_START.code, "")
                                break@findLoop
                            }
                        }
                        return@submit
                    }
                }
                // With local caching on, a uuid matching the stored idCardData is answered from
                // cache, with distime set to the time since startTime and no remote request. A
                // socket-error restart keeps uuid unchanged, so the check applies then too.
                if (Constant.isOpenLocalCache && idCardData?.uuid == uuid) {
                    Constant.OPEN_VOICE
                    decodeStartTime = SystemClock.elapsedRealtime()
                    idCardData?.distime = SystemClock.elapsedRealtime() - startTime
                    notifyReadState(READCARD_SUCCESS.code, "")
                    handler.sendEmptyMessage(1001)
                    if (!keepAlive) onRetry() else idle = true
                    return@submit
                }
                idCardData = null
                // readStage is 0 after onRetry, so registrations happen at values 0 to 3, and the
                // fifth pass, seeing 4, reports SOCKET_SYS_CODE.
                if (readStage > 3) {
                    LogUtils.i("readcard", "")
                    notifyReadState(READCARD_FAILE.code, "" + SOCKET_SYS_CODE.code)
                    if (!keepAlive) onRetry() else idle = true
                    return@submit
                }
                readStage++
                LogUtils.i("readcard", "")
                // Registering this instance with SdkMessageQueue hands off to the remote phase,
                // and the task ends here.
                SdkMessageQueue.instance.register(this)
            } catch (e: Exception) {
                notifyReadState(READCARD_FAILE.code, "" + e.message)
                LogUtils.e("readcard", "" + e.message)
                if (!keepAlive) onRetry() else idle = true
            }
        }
    }
}
