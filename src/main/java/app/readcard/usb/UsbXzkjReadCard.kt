/*
 * Drives a USB HID card reader through repeated read cycles. A cycle starts in startCardRead,
 * which sets keepAlive true and does one probe, or in startCardDetect, which sets it false and
 * keeps polling. startReading leads to onRetry and then clearPendingMessages(false), which submits
 * a background task that finds a card UID and then either reports the cached result for that card
 * or registers this object with SdkMessageQueue. Server replies go through onSocketDataReceived
 * and handleDecodeStage3, which turn them into local reader commands and end in sector reads. Most
 * failures call clearPendingMessages(true), which retries the same card and keeps dn.
 */
package app.readcard.usb

import android.content.Context
import android.os.SystemClock
import com.vallerex.bean.RepSocketData
import com.vallerex.bean.isBusy
import com.vallerex.bean.isOutTime
import com.vallerex.bean.isTokenExpired
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode.*
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.SocketDataListener
import com.vallerex.local.usb_xzkj.UsbHidDeviceXZKJ
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import app.card.reader.BaseCardReader
import app.card.reader.CardReader.ReaderFacade
import app.card.core.ReaderState
import draraTra.draraTra.readcard.SdkMessageQueue

class UsbXzkjReadCard() : BaseCardReader(), SocketDataListener {

    init {
        // Every new instance overwrites the global reader type, so the instance created last
        // decides the type.
        Constant.READCARD_TYPE = ReadCardType.USB_XZKJ
    }

    override fun initReaderWithIp(
        ctx: Context,
        appid: String,
        ip: String,
        socketPort: Int,
        initListener: InitListener
    ) {
        // The server address is stored only when both ip and a nonzero port are given; otherwise
        // the earlier Constant and SpManager values stay. The token is blanked on every call.
        if (ip.isNotEmpty() && socketPort != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = socketPort
            SpManager.serviceIp = ip
            SpManager.servicePort = socketPort
        }
        SpManager.deviceId = DevicesUtils.getDeviceId(ctx)
        SpManager.token = ""
        SpManager.appid = appid
        UsbHidDeviceXZKJ.getInstance().initDevice(ctx, appid, initListener)
    }

    override fun readCardReleaseDestory() {
        // Clearing OPEN_USB makes any later clearPendingMessages report a USB error instead of
        // submitting a task. The in-flight task is cancelled last, after the device is closed.
        idCardData = null
        listener = null
        Constant.OPEN_USB = false
        UsbHidDeviceXZKJ.getInstance().restartUsb()
        UsbHidDeviceXZKJ.getInstance().closeUsb()
        if (decodeFuture != null && !decodeFuture!!.isDone) decodeFuture!!.cancel(true)
    }

    override fun onReadReady() {
        try {
            // The reader is queried for dn only when no valid 64-character value is cached. A
            // cached dn skips straight to building the socket request.
            if (dn.isNullOrEmpty() || dn!!.length != 64) {
                val rawdnCmd = ReadCardUtils.localCmdUsbXZKJ(
                    0, 0, UsbXzkjCommands.commands[0]
                )
                // Replies that are null, not 32 bytes long, or all zero are rejected. Each one
                // blanks dn and retries with keepDn true, so the found card is kept.
                if (rawdnCmd == null || rawdnCmd.size != 32) {
                    dn = ""
                    notifyReadState(READCARD_READING.code, "dn码失败，重试中${LOCAL_DATA_ERROR.code}")
                    clearPendingMessages(true)
                    return
                }
                if (BytesUtils.isByteArrayAllZero(rawdnCmd)) {
                    dn = ""
                    notifyReadState(READCARD_READING.code, "dn码失败，重试中")
                    clearPendingMessages(true)
                    return
                }
                val newDn = BytesUtils.bytesToHexString(rawdnCmd)
                // A different dn means the cached sector and finger buffers belong to another
                // card, so they are dropped before the new dn is stored.
                if (newDn != dn) {
                    sector3Data = null
                    sector4Data = null
                    sector5Data = null
                    fingerData = null
                }
                dn = newDn
                LogUtils.i("readcard", "获取DN成功：$dn")
            }
            // The request is two fixed bytes followed by the dn bytes. It is kept in
            // pendingRequest for processRemoteResult.
            val dnCmd = byteArrayOf(0x06, 0x02) +
                    BytesUtils.hexStringToBytes(dn!!)
            pendingRequest = ReadCardUtils.socketCmd(0, dnCmd)
            LogUtils.e("readcard", "-------------------------socketDnCmd")
            processRemoteResult()
        } catch (e: Exception) {
            notifyReadState(READCARD_READING.code, "服务器解码失败:1，重试中")
            clearPendingMessages(true)
        }
    }

    /**
     * Does nothing without a listener. readState is reset before onRetry begins the cycle.
     */
    fun startReading() {
        if (listener == null) return
        notifyReadState(READCARD_READING.code, "开启读卡")
        readState = 0
        onRetry()
    }

    fun handleDecodeStage3(data: RepSocketData?) {
        LogUtils.i(
            "readcard",
            "当前解码进度===========================3==========================="
        )
        try {
            val rawId = data?.data
            // payload without the 3 leading bytes and the last byte
            val reqDs = rawId!!.copyOfRange(3, rawId.size - 1)
            val statusCmdZ = ReadCardUtils.localCmdUsbXZKJ(
                0, 2, UsbXzkjCommands.header + reqDs
            )
            if (statusCmdZ == null) {
                notifyReadState(READCARD_READING.code, "本地通信检查2失败，重试中${LOCAL_DATA_ERROR.code}")
                clearPendingMessages(true)
                return
            }
            // readingSectors must be true before either read path runs, because onSectorRead
            // ignores calls while it is false.
            readingSectors = true
            if (Constant.isOneReadAllCardData) readAllSectors()
            else readSectorsSequentially()
        } catch (e: Exception) {
            LogUtils.e("readcard", "---------------------------服务器解码异常:3")
            notifyReadState(READCARD_READING.code, "服务器 解码异常，重试中")
            clearPendingMessages(true)
        }
    }


    override fun onRetry() {
        LogUtils.i("readcard", "开启任务")
        try {
            // Only a running cycle (idle false) is reset. Clearing pendingRequest, both counters,
            // dn and uuid and then calling clearPendingMessages(false) forces a full restart that
            // polls for a card again.
            if (!idle) {
                pendingRequest = ""
                readStage = 0
                readState = 0
                dn = ""
                uuid = ""
                clearPendingMessages(false)
                return
            }

        } catch (e: Exception) {
            notifyReadState(READCARD_FAILE.code, "未知异常" + UNKONW_ERROR.code)
            LogUtils.e("readcard", "寻卡未知异常" + e.message)
            onRetry()
        }
    }

    /**
     * The sector index picks both the command and the buffer: 3 to 5 fill the sector buffers and 6
     * fills fingerData. Other indices are sent but their reply is not stored.
     */
    override fun onSectorRead(sector: Int) {
        if (readingSectors) {
            val sectorCmd = UsbXzkjCommands.commands[sector]
            val sectorData = ReadCardUtils.localCmdUsbXZKJ(0, sector, sectorCmd)
            when (sector) {
                3 -> sector3Data = sectorData
                4 -> sector4Data = sectorData
                5 -> sector5Data = sectorData
                6 -> fingerData = sectorData
            }
            // A null reply stops all further sector reads of this pass and retries the same card.
            if (sectorData == null) {
                readingSectors = false
                notifyReadState(READCARD_READING.code, "扇区数据异常，重试中")
                clearPendingMessages(true)
            }
        }
    }


    override fun onReadComplete() {
        // The voice command is sent only when OPEN_VOICE is set, and the result is not checked.
        if (Constant.OPEN_VOICE) {
            UsbHidDeviceXZKJ.getInstance()
                .usbWriteMsg(UsbHidDeviceXZKJ.getInstance().pushDataFormat(UsbXzkjCommands.voiceCmd))
        }
    }

    override fun stopReader() {
        // Returns while a task is still running, so a second task cannot start. Otherwise it
        // restarts only a cycle that is in progress and still has a listener.
        if (decodeFuture != null && !decodeFuture!!.isDone) return
        if (!idle && listener != null) {
            startReading()
        }
    }

    override fun readCardStop() {
        LogUtils.i("readcard", "读卡关闭")
        readingSectors = false
        // Setting idle makes a running task leave at its next idle check. The queue is cleared and
        // the future is cancelled to stop one that is blocked.
        idle = true
        listener = null
        SdkMessageQueue.instance.clear()
        if (decodeFuture != null && !decodeFuture!!.isDone) decodeFuture!!.cancel(true)
        notifyReadState(READCARD_READING.code, "读卡关闭成功")
    }

    @Synchronized
    override fun startCardRead(ctx: Context, readCardListener: ReadCardListener) {
        // Listener and context are replaced even when a cycle is already running. Only a call made
        // while idle starts a new cycle, here with keepAlive true for a single probe.
        ReaderFacade.startCardRead(ctx, readCardListener)
        listener = readCardListener
        context = ctx.applicationContext
        LogUtils.i("readcard", "开启外部调用单次读卡")
        if (!idle) return
        idle = false
        keepAlive = true
        LogUtils.isLogToFile(SpManager.isLogSaveFile, ctx)
        startReading()
    }

    override fun onSocketDataReceived(data: RepSocketData?) {
        LogUtils.i(
            "readcard",
            "当前解码进度===========================2==========================="
        )
        try {
            val rawId = data?.data
            // payload without the 3 leading bytes and the last byte
            val reqDs = rawId!!.copyOfRange(3, rawId.size - 1)
            val statusCmd = ReadCardUtils.localCmdUsbXZKJ(
                0, 1, UsbXzkjCommands.header + reqDs
            )
            if (statusCmd == null) {
                notifyReadState(READCARD_READING.code, "本地通信失败1,重试中${LOCAL_DATA_ERROR.code}")
                clearPendingMessages(true)
                return
            }

            // Both local replies must be at least 8 bytes long, or copyOfRange throws and the
            // catch retries.
            val findData = statusCmd.copyOfRange(0, 8)
            LogUtils.i("readcard", "--------findDataCopy长度: ${findData.size}")
            val statusCmdZ = ReadCardUtils.localCmdUsbXZKJ(
                0, 1, UsbXzkjCommands.header + UsbXzkjCommands.footer
            )
            if (statusCmdZ == null) {
                notifyReadState(READCARD_READING.code, "本地通信失败2,重试中${LOCAL_DATA_ERROR.code}")
                clearPendingMessages(true)
                return
            }

            val inCheckData = statusCmdZ.copyOfRange(0, 8)
            LogUtils.i("readcard", "--------inCheckDataCopy长度: ${inCheckData.size}")
            // The request is 2 + 8 + 8 = 18 bytes. take blocks for the reply tagged "BBB2", and
            // null is treated as a decode failure.
            val sendCmd1 = byteArrayOf(0x06, 0x02) +
                    findData + inCheckData
            val socketCmd = ReadCardUtils.socketCmd(1, sendCmd1)
            SdkMessageQueue.instance.enqueue(socketCmd!!)
            val data = SdkMessageQueue.instance.awaitRemoteResult("BBB2")
            if (data == null) {
                notifyReadState(READCARD_READING.code, "服务器解码失败2，重试中")
                clearPendingMessages(true)
                return
            }
            if (!data.success) {
                // Token expiry, busy and timeout replies count as temporary and retry the same
                // card. Any other server error ends the attempt: the queue is cleared, the failure
                // is reported, and the code either starts over or goes idle.
                if (isTokenExpired(data.msg) || isBusy(data.msg) || isOutTime(data.msg)) {
                    clearPendingMessages(true)
                    return
                }
                SdkMessageQueue.instance.clear()
                notifyReadState(READCARD_FAILE.code, "读卡失败，" + data.msg)
                if (!keepAlive) onRetry()
                else idle = true
                return
            }
            handleDecodeStage3(data)
        } catch (e: Exception) {
            LogUtils.e("readcard", "---------------------------服务器解码异常:2")
            notifyReadState(READCARD_READING.code, "服务器 解码异常，重试中")
            clearPendingMessages(true)
        }
    }

    override fun clearPendingMessages(keepDn: Boolean) {
        readingSectors = false
        SdkMessageQueue.instance.clear()
        // A still-running earlier task is cancelled before a new one is submitted, so only the
        // newest task keeps working on the card.
        if (decodeFuture != null && !decodeFuture!!.isDone) decodeFuture!!.cancel(true)
        if (!Constant.OPEN_USB) {
            notifyReadState(READCARD_FAILE.code, "USB异常，请检查设备${USB_NOINTERFACE_CODE.code}")
            return
        }
        // keepDn false means a fresh card: dn and the timer are reset here, and the task clears
        // the buffers and polls. keepDn true skips polling and reuses the current uuid.
        if (!keepDn) {
            dn = ""
            startTime = SystemClock.elapsedRealtime()
        }
        decodeFuture = executor.submit {
            // The task may start after a stop, so it checks idle and the reader state before
            // touching the device.
            if (idle || ReaderState.isUpgrading) return@submit
            try {
                if (!keepDn) {
                    sector3Data = null
                    sector4Data = null
                    sector5Data = null
                    fingerData = null
                    UsbHidDeviceXZKJ.getInstance().usbReadOtherMsg()
                    if (!keepAlive) {
                        notifyReadState(FIND_CARD_START.code, FIND_CARD_START.msg)
                        val lastDecodeTime = decodeStartTime
                        // Keeps at least one second after a decode ended: if it ended 400 ms ago,
                        // the task sleeps a full 1000 ms before polling.
                        if (SystemClock.elapsedRealtime() - lastDecodeTime < 1000) {
                            SystemClock.sleep(1000)
                        }
                        var findUid: ByteArray?
                        while (true) {
                            if (idle) return@submit
                            if (!Constant.OPEN_USB) {
                                notifyReadState(FIND_CARD_FAIL.code, FIND_CARD_FAIL.msg)
                                onRetry()
                                return@submit
                            }
                            UsbHidDeviceXZKJ.getInstance().usbWriteMsg(
                                UsbHidDeviceXZKJ.getInstance().pushDataFormat(
                                    UsbXzkjCommands.findCardCmd
                                )
                            )
                            findUid = UsbHidDeviceXZKJ.getInstance().usbReadUidMsg(64)
                            uuid = BytesUtils.bytesToHexString(findUid)
                            SystemClock.sleep(500)
                            // Polls every 500 ms until an 8-byte UID arrives. The card just
                            // decoded is skipped unless resultRepeatIdCard allows it again.
                            if (findUid == null || findUid.size != 8) continue
                            if (idCardData?.uuid == uuid && !Constant.resultRepeatIdCard) continue
                            break
                        }
                        Constant.count = 0L
                        LogUtils.i("readcard", "寻卡成功UID：$uuid")
                        startTime = SystemClock.elapsedRealtime()
                        notifyReadState(FIND_CARD_SUCCESS.code, FIND_CARD_SUCCESS.msg)
                    } else {
                        notifyReadState(FIND_CARD_START.code, FIND_CARD_START.msg)
                        UsbHidDeviceXZKJ.getInstance().usbWriteMsg(
                            UsbHidDeviceXZKJ.getInstance().pushDataFormat(
                                UsbXzkjCommands.findCardCmd
                            )
                        )
                        val findUid: ByteArray? =
                            UsbHidDeviceXZKJ.getInstance().usbReadUidMsg(64)
                        // In keepAlive mode a single probe decides: no 8-byte UID reports failure
                        // and leaves the reader idle.
                        if (findUid == null || findUid.size != 8) {
                            notifyReadState(FIND_CARD_FAIL.code, FIND_CARD_FAIL.msg)
                            notifyReadState(READCARD_FAILE.code, "解码失败")
                            idle = true
                            return@submit
                        } else {
                            Constant.count = 0L
                            startTime = SystemClock.elapsedRealtime()
                            notifyReadState(FIND_CARD_SUCCESS.code, FIND_CARD_SUCCESS.msg)
                            uuid = BytesUtils.bytesToHexString(findUid)
                            LogUtils.i("readcard", "寻卡成功UID：$uuid")
                        }
                    }
                    notifyReadState(READCARD_START.code, "读卡中...")
                }
                // A card whose uuid matches the stored result is reported again without asking the
                // server. Its distime is measured from the startTime of this cycle.
                if (idCardData?.uuid == uuid) {
                    onReadComplete()
                    decodeStartTime = SystemClock.elapsedRealtime()
                    idCardData?.distime = SystemClock.elapsedRealtime() - startTime
                    notifyReadState(READCARD_SUCCESS.code, "解码完成")
                    handler.sendEmptyMessage(1001)
                    if (!keepAlive) onRetry()
                    else idle = true
                    return@submit
                }
                idCardData = null
                // Each submission that reaches this point adds one to readStage. After onRetry
                // sets it to 0, the fifth submission sees 4 and reports failure, so a cycle gets
                // four server attempts.
                if (readStage > 3) {
                    LogUtils.i("readcard", "任务失败")
                    notifyReadState(READCARD_FAILE.code, "读卡失败" + SOCKET_SYS_CODE.code)
                    if (!keepAlive) onRetry()
                    else idle = true
                    return@submit
                }
                readStage++
                LogUtils.i("readcard", "socket开启")
                // Registering with the queue ends the task's part of the cycle. Later steps come
                // through this object's listener callbacks.
                SdkMessageQueue.instance.register(this)
            } catch (e: Exception) {
                notifyReadState(READCARD_FAILE.code, "未知异常" + e.message)
                LogUtils.e("readcard", "未知异常" + e.message)
                // An unexpected error either restarts detection or, in keepAlive mode, leaves the
                // reader idle.
                if (!keepAlive) onRetry()
                else idle = true
            }
        }
    }

    @Synchronized
    override fun startCardDetect(ctx: Context, readCardListener: ReadCardListener) {
        // Same as startCardRead except keepAlive is false, so polling and restart after each
        // result go on until stopped.
        ReaderFacade.startCardDetect(ctx, readCardListener)
        listener = readCardListener
        context = ctx.applicationContext
        if (!idle) return
        idle = false
        keepAlive = false
        LogUtils.isLogToFile(SpManager.isLogSaveFile, ctx)
        startReading()
    }

    override fun notifyReadState(state: Int, msg: String) {
        super.notifyReadState(state, msg)
        // In keepAlive mode a final success or failure also sets idle, so a single read ends on
        // whichever path reported it.
        if ((READCARD_FAILE.code == state || READCARD_SUCCESS.code == state)) {
            if (keepAlive) idle = true
        }
    }

}
