/*
 * Drives a serial-port card reader. initReader opens the port. startCardDetect leaves the idle
 * state and starts a loop: onRetry resets per-card state, and clearPendingMessages(false) installs
 * a serial listener that sorts incoming frames. An 8-byte frame yields a card number directly. A
 * type 3 or 4 frame starts an executor task that queries the card again. A long frame goes to
 * ReadCardTask. onSocketDataReceived, onReadReady, handleDnResponse and onSectorRead pass commands
 * between the card (via HexEncoder.transceive) and SdkMessageQueue, then cache sectors 3–6. The
 * flags idle, keepAlive and readingSectors gate these steps, and most failures end in
 * clearPendingMessages(true), which resubmits ReadCardTask.
 */
package app.card.task

import android.content.Context
import android.os.SystemClock
import app.card.core.ReaderState
import draraTra.draraTra.readcard.SdkMessageQueue
import app.card.reader.BaseCardReader
import app.card.reader.CardReader.ReaderFacade
import com.vallerex.bean.RepSocketData
import com.vallerex.bean.isBusy
import com.vallerex.bean.isOutTime
import com.vallerex.bean.isTokenExpired
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.constants.NFcCmd
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.SocketDataListener
import com.vallerex.serial.SerialManager
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import java.io.File

/**
 * 串口（SERIALPORT_DK）读卡器实现。
 */
class CardReader : BaseCardReader(), SocketDataListener {
    /**
     * Comes from the HexEncoder instance at construction; clearPendingMessages checks isOpen on it
     * before any new read cycle starts.
     */
    val serialManager: SerialManager
    /**
     * onReadReady uses this buffer only when it holds exactly 32 bytes; otherwise it reads the
     * data from the card. Nothing in this class assigns it.
     */
    var pendingData: ByteArray = ByteArray(0)

    init {
        // Each construction overwrites this global reader type.
        Constant.READCARD_TYPE = ReadCardType.SERIALPORT_DK
        serialManager = HexEncoder.instance().serialManager()
    }

    override fun initReader(
        context: Context,
        appid: String,
        device: File,
        baudRate: Int,
        socketip: String,
        socketport: Int,
        initListener: InitListener
    ) {
        // 只有非空 IP 且非零端口时才覆盖服务地址
        if (socketip.isNotEmpty() && socketport != 0) {
            Constant.SOCKETIP = socketip
            Constant.PORT = socketport
            SpManager.serviceIp = socketip
            SpManager.servicePort = socketport
        }
        // The appid is stored both in Constant.SNH and in SpManager. The token is reset so that
        // every initialisation starts without one.
        Constant.SNH = appid
        val deviceId: String = DevicesUtils.getDeviceId(context)
        SpManager.deviceId = deviceId
        SpManager.token = ""
        SpManager.appid = appid

        // The open result alone decides whether ININ_OK or ININ_FAILE goes to initListener; no
        // other step can fail the initialisation here.
        val opened = serialManager.open(device.absolutePath, baudRate.toString())
        val statusCode = if (opened) StatusCode.ININ_OK else StatusCode.ININ_FAILE
        initListener.onResponse(statusCode.code)
    }

    @Synchronized
    override fun startCardDetect(context: Context, readCardListener: ReadCardListener) {
        // The facade call and the listener swap run on every call, even while a detection is
        // already running. Only the state reset below waits for idle.
        ReaderFacade.startCardRead(context, readCardListener)

        this.listener = readCardListener

        if (!idle) {
            return
        }
        // Clearing idle before onRetry matters, because onRetry and clearPendingMessages return at
        // once while idle is true.
        idle = false
        keepAlive = false
        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
        if (this.listener != null) {
            notifyReadState(StatusCode.READCARD_READING.code, "")
            readState = 0
            onRetry()
        }
    }

    /**
     * Handles the first remote reply. It passes the payload to the card, runs internal
     * authentication, sends 16 merged bytes back through the queue, and on success continues in
     * handleDnResponse.
     */
    override fun onSocketDataReceived(socketData: RepSocketData?) {
        LogUtils.i(
            "readcard",
            "当前解码进度===========================2===========================",
        )
        var statusCode: Int
        var reason: String
        try {
            // A null payload throws here. A packet shorter than 4 bytes throws at the next line.
            // Either case falls to the catch and then to the retry after it.
            val packet: ByteArray = socketData?.data!!
            // Removes a 3-byte header and the final byte. For example, a 10-byte packet yields
            // bytes 3 to 8, which is 6 bytes.
            val cmd: ByteArray = packet.copyOfRange(3, packet.size - 1)

            val findCheckData = HexEncoder.instance().transceive(cmd)
            val findData: ByteArray? = findCheckData.second
            if (findData == null) {
                statusCode = StatusCode.READCARD_READING.code
                reason = "本地通信失败1,重试中" + StatusCode.LOCAL_DATA_ERROR.code
                notifyReadState(statusCode, reason)
                clearPendingMessages(true)
                return
            }

            // A card reply shorter than 8 bytes makes copyOfRange throw, which also ends in the
            // retry after the catch.
            val findDataCopy: ByteArray = findData.copyOfRange(0, 8)
            LogUtils.i("readcard", "--------findDataCopy长度: " + findDataCopy.size)

            val checkCmd: ByteArray = NFcCmd.CMD_InternalAuthentic
            val inCheckData = HexEncoder.instance().transceive(checkCmd)
            val inCheckData1: ByteArray? = inCheckData.second
            if (inCheckData1 == null) {
                statusCode = StatusCode.READCARD_READING.code
                reason = "本地通信失败2,重试中" + StatusCode.LOCAL_DATA_ERROR.code
                notifyReadState(statusCode, reason)
                clearPendingMessages(true)
                return
            }

            val inCheckDataCopy: ByteArray = inCheckData1.copyOfRange(0, 8)
            LogUtils.i("readcard", "--------inCheckDataCopy长度: " + inCheckDataCopy.size)

            var mergedData: ByteArray = byteArrayOf()
            mergedData += findDataCopy
            mergedData += inCheckDataCopy

            val name: String = ReadCardUtils.socketCmd(1, mergedData)!!
            SdkMessageQueue.instance.enqueue(name)
            // Blocks until the queue returns a result for this key. A null result counts as a
            // transient failure and is retried.
            val repSocket: RepSocketData? = SdkMessageQueue.instance.awaitRemoteResult("BBB2")
            if (repSocket == null) {
                statusCode = StatusCode.READCARD_READING.code
                reason = ""
                notifyReadState(statusCode, reason)
                clearPendingMessages(true)
                return
            }

            // Success goes on to decoding. Token-expired, busy or timeout messages are retried
            // quietly. Any other message is reported as a read failure, after which the loop stops
            // if keepAlive is set and restarts detection otherwise.
            if (repSocket.success) {
                handleDnResponse(repSocket)
            } else if (
                isTokenExpired(repSocket.msg) ||
                isBusy(repSocket.msg) ||
                isOutTime(repSocket.msg)
            ) {
                clearPendingMessages(true)
            } else {
                SdkMessageQueue.instance.clear()
                statusCode = StatusCode.READCARD_FAILE.code
                reason = "" + repSocket.msg
                notifyReadState(statusCode, reason)
                if (keepAlive) {
                    idle = true
                } else {
                    onRetry()
                }
            }
            // Returning here skips the generic retry below, which runs only after an exception.
            return
        } catch (e: Exception) {
            LogUtils.e("readcard", "")
        }
        statusCode = StatusCode.READCARD_READING.code
        reason = ""
        notifyReadState(statusCode, reason)
        clearPendingMessages(true)
    }

    override fun onReadReady() {
        var statusCode: Int
        var reason: String
        try {
            // A buffered 32-byte value takes the place of the two card commands in the else
            // branch.
            if (pendingData.size != 0 && pendingData.size == 32) {
                val dnHex: String = BytesUtils.bytesToHexString(pendingData)
                // When the new hex differs from dn, the cached sector and finger data belong to
                // another card and are dropped.
                if (dnHex != dn) {
                    sector3Data = null
                    sector4Data = null
                    sector5Data = null
                    fingerData = null
                }
                dn = dnHex
                LogUtils.i("readcard", "" + dn)
                pendingRequest = ReadCardUtils.socketCmd(-1, pendingData)
            } else {
                val findCheckData = HexEncoder.instance().transceive(NFcCmd.CMD_SectorDN)
                val findData: ByteArray? = findCheckData.second
                if (findData == null) {
                    statusCode = StatusCode.READCARD_READING.code
                    reason = "" + StatusCode.LOCAL_DATA_ERROR.code
                    notifyReadState(statusCode, reason)
                    clearPendingMessages(true)
                    return
                }

                val inCheckDataCopy = HexEncoder.instance().transceive(NFcCmd.CMD_READ_DN)
                val inCheckDataCopy1: ByteArray? = inCheckDataCopy.second
                // Only a reply of exactly 32 bytes is accepted. Any other length is reported as
                // LOCAL_DATA_ERROR and retried.
                if (inCheckDataCopy1 == null || inCheckDataCopy1.size != 32) {
                    statusCode = StatusCode.READCARD_READING.code
                    reason = "" + StatusCode.LOCAL_DATA_ERROR.code
                    notifyReadState(statusCode, reason)
                    clearPendingMessages(true)
                    return
                }

                // An all-zero reply is treated as no data yet and retried without a reason text.
                if (BytesUtils.isByteArrayAllZero(inCheckDataCopy1)) {
                    statusCode = StatusCode.READCARD_READING.code
                    reason = ""
                    notifyReadState(statusCode, reason)
                    clearPendingMessages(true)
                    return
                }

                val dnHex: String = BytesUtils.bytesToHexString(inCheckDataCopy1)
                if (dnHex != dn) {
                    sector3Data = null
                    sector4Data = null
                    sector5Data = null
                    fingerData = null
                }
                dn = dnHex
                LogUtils.i("readcard", "" + dn)
                pendingRequest = ReadCardUtils.socketCmd(-1, inCheckDataCopy1)
            }
            LogUtils.e("readcard", "-------------------------socketDnCmd")
            // This runs only after pendingRequest has been set by one of the two branches.
            processRemoteResult()
            return
        } catch (e: Exception) {
            statusCode = StatusCode.READCARD_READING.code
            reason = ""
            notifyReadState(statusCode, reason)
            clearPendingMessages(true)
        }
    }

    /**
     * Sends the card the command carried by a successful remote reply, with the same 3-byte header
     * and final byte removed. If the card answers, it starts reading sectors.
     */
    fun handleDnResponse(repSocket: RepSocketData?) {
        LogUtils.i(
            "readcard",
            "当前解码进度===========================3===========================",
        )
        var data: ByteArray
        try {
            data = repSocket?.data!!

            val cmd: ByteArray = data.copyOfRange(3, data.size - 1)

            val findCheckData = HexEncoder.instance().transceive(cmd)
            val findData: ByteArray? = findCheckData.second
            if (findData == null) {
                notifyReadState(
                    StatusCode.READCARD_READING.code,
                    "本地通信检查2失败，重试中" + StatusCode.LOCAL_DATA_ERROR.code,
                )
                clearPendingMessages(true)
                return
            }

            // This must be set before either read path, because onSectorRead returns at once while
            // readingSectors is false. clearPendingMessages and readCardStop clear it to abort a
            // read.
            readingSectors = true
            if (Constant.isOneReadAllCardData) {
                readAllSectors()
            } else {
                readSectorsSequentially()
            }
        } catch (e: Exception) {
            LogUtils.e("readcard", "")
            notifyReadState(StatusCode.READCARD_READING.code, "")
            clearPendingMessages(true)
        }
    }

    /**
     * 读取扇区（3–6）数据：依次发送 `NFcCmd.CMD_READ_DATA[sector - 3]` 中的指令，
     * 拼接第 2 条起的返回数据；任一指令失败则该扇区数据为空。
     */
    override fun onSectorRead(sector: Int) {
        if (!readingSectors) {
            return
        }
        // Sectors 3 to 6 map to indices 0 to 3; for example, sector 5 uses CMD_READ_DATA[2]. A
        // sector outside that range makes the index throw.
        val commands: Array<ByteArray> = NFcCmd.CMD_READ_DATA[sector - 3]
        var sectorData: ByteArray? = null

        for (i in commands.indices) {
            // If another thread clears the flag during the loop, the loop stops. Whatever data has
            // been built so far is still stored below, and no failure is reported.
            if (!readingSectors) {
                break
            }
            val findCheckData = HexEncoder.instance().transceive(commands[i])
            val findData: ByteArray? = findCheckData.second
            // The first command's reply is checked only for null; its content is never kept.
            if (i == 0) {
                if (findData == null) {
                    readingSectors = false
                    break
                }
            } else {
                if (findData == null) {
                    sectorData = null
                    readingSectors = false
                    break
                }
                // With three commands and replies r0, r1 and r2, the sector data becomes r1
                // followed by r2. With only one command, sectorData stays null and the failure
                // path runs.
                sectorData = if (i == 1) {
                    findData
                } else {
                    if (sectorData != null) (sectorData + findData) else null
                }
            }
        }

        when (sector) {
            3 -> sector3Data = sectorData
            4 -> sector4Data = sectorData
            5 -> sector5Data = sectorData
            6 -> fingerData = sectorData
        }

        // A null result, including one from an aborted first command, stores null for the sector,
        // reports a local error and resubmits ReadCardTask.
        if (sectorData == null) {
            notifyReadState(
                StatusCode.READCARD_READING.code,
                "本地通讯失败,重试中" + StatusCode.LOCAL_DATA_ERROR.code,
            )
            readingSectors = false
            clearPendingMessages(true)
        }
    }

    override fun onReadComplete() {
        if (Constant.OPEN_VOICE) {
        }
    }

    override fun onRetry() {
        LogUtils.i("readcard", "")
        try {
            if (idle) {
                return
            }
            // Clears the pending request, stages and dn so the next card starts fresh.
            // clearPendingMessages(false) then installs a new frame listener.
            pendingRequest = ""
            readStage = 0
            readState = 0
            dn = ""
            clearPendingMessages(false)
        } catch (e: Exception) {
            notifyReadState(
                StatusCode.READCARD_FAILE.code,
                "" + StatusCode.UNKONW_ERROR.code,
            )
            LogUtils.e("readcard", "" + e.message)
            // Idle after the failure, so that this retry ends instead of failing again.
            idle = true
            onRetry()
        }
    }

    /**
     * Shared recovery point. It first stops sector reads, the queue and any running decode task.
     * It then stops if the port is closed, the reader is idle or an upgrade is under way.
     * Otherwise it either resubmits ReadCardTask or, with triggerRetry false, resets the card
     * caches and listens for the next frame.
     */
    override fun clearPendingMessages(triggerRetry: Boolean) {
        readingSectors = false
        SdkMessageQueue.instance.clear()
        if (decodeFuture != null && !decodeFuture!!.isDone()) {
            // cancel(true) also interrupts a task that is already running, so a blocked decode
            // does not overlap the next cycle.
            decodeFuture!!.cancel(true)
        }
        if (!serialManager.isOpen()) {
            notifyReadState(
                StatusCode.READCARD_FAILE.code,
                "" + StatusCode.USB_NOINTERFACE_CODE.code,
            )
            return
        }

        if (idle || ReaderState.isUpgrading) {
            return
        }

        if (triggerRetry) {
            // The retry reuses the decode path with no frame data, and the serial listener is left
            // as it was.
            decodeFuture = executor.submit(ReadCardTask(this, null))
            return
        }

        dn = ""
        sector3Data = null
        sector4Data = null
        sector5Data = null
        fingerData = null

        // startTime marks the start of each find-card cycle.
        startTime = SystemClock.elapsedRealtime()
        notifyReadState(
            StatusCode.FIND_CARD_START.code,
            StatusCode.FIND_CARD_START.msg,
        )

        // Replaces any earlier listener, so only one frame handler is active at a time.
        serialManager.setOnReceiveDataListener(object :
            SerialManager.onReceiveDataListener {
            override fun OnReceiverData(dev: String, data: ByteArray?) {
                // Frames are ignored once the reader is idle, for example after readCardStop or
                // after a keepAlive terminal status.
                if (idle || data == null || data.size == 0) return
                if (data.size == 3 && BytesUtils.bytesToHexString(data) == "") return

                // 8 字节帧：卡号直接取自 data[4..8]
                if (data.size == 8 && data[0].toInt() == -86 && data[2].toInt() == 1 && data[3].toInt() == 1) {
                    notifyReadState(
                        StatusCode.FIND_CARD_SUCCESS.code,
                        StatusCode.FIND_CARD_SUCCESS.msg,
                    )
                    // Frames of this shape are always classed as CARD_IC. The card number is 4
                    // bytes, which gives 8 hex characters.
                    icCardSlot = StatusCode.CARD_IC.code
                    val snString: String = BytesUtils.bytesToHexString(data.copyOfRange(4, 8))
                    uuid = snString
                    notifyReadState(
                        StatusCode.READCARD_SUCCESS.code,
                        "其他类型卡类型，解码完成",
                    )
                    handler.sendEmptyMessage(1004)
                    if (Constant.OPEN_VOICE) {
                    }
                    // Restarts detection for the next card, unless the success status has already
                    // made the reader idle under keepAlive.
                    onRetry()
                    return
                }

                // data[3] 为 0x04 或 0x03 时，需再次与卡交互读取卡号（仅在启用 CARD_LCT 时）
                if (data.size > 4 && data[0].toInt() == -86 && data[2].toInt() == 1) {
                    val cardTypeNum = data[3]
                    if (cardTypeNum.toInt() == 4 || cardTypeNum.toInt() == 3) {
                        if (!Constant.hasEnableCardScanType(EnableCardScanType.CARD_LCT)) {
                            return
                        }
                        // Runs on the executor, not the serial callback thread, and stores the
                        // task in decodeFuture so that stop and clear can cancel it.
                        decodeFuture = executor.submit(
                            object : Runnable {
                                override fun run() {
                                    try {
                                        icCardSlot = -1
                                        notifyReadState(
                                            StatusCode.FIND_CARD_SUCCESS.code,
                                            StatusCode.FIND_CARD_SUCCESS.msg,
                                        )
                                        val findCheckData =
                                            HexEncoder.instance().transceive(ByteArray(0))
                                        val findData: ByteArray? = findCheckData.second
                                        // At least 20 bytes are required, even though only bytes 8
                                        // to 15 are read below.
                                        if (findData == null || findData.size < 20) {
                                            notifyReadState(
                                                StatusCode.READCARD_FAILE.code,
                                                StatusCode.READCARD_FAILE.msg,
                                            )
                                            return
                                        }
                                        uuid = BytesUtils.bytesToHexString(
                                            findData.copyOfRange(8, 16)
                                        )
                                        // uuid holds 16 hex characters from 8 bytes, so characters
                                        // 4 to 7 are the hex of findData[10] and findData[11]. For
                                        // example, "6604" selects CARD_LCT_STUDENT.
                                        val sn: String = uuid!!.subSequence(4, 8).toString()
                                        if (sn == "6604") {
                                            icCardSlot = StatusCode.CARD_LCT_STUDENT.code
                                        } else if (sn == "6605") {
                                            icCardSlot = StatusCode.CARD_LCT_OLD.code
                                        } else if (sn.startsWith("66")) {
                                            icCardSlot = StatusCode.CARD_LCT_NORMAL.code
                                        }
                                        // If no prefix matched, icCardSlot stays -1 and no success
                                        // is reported, but the finally block still restarts
                                        // detection.
                                        if (icCardSlot != -1 && uuid!!.length > 0) {
                                            notifyReadState(
                                                StatusCode.READCARD_SUCCESS.code,
                                                "其他类型卡类型，解码完成",
                                            )
                                            handler.sendEmptyMessage(1004)
                                            if (Constant.OPEN_VOICE) {
                                            }
                                        }
                                    } catch (e: Exception) {
                                        notifyReadState(
                                            StatusCode.READCARD_FAILE.code,
                                            "" + e.message,
                                        )
                                        LogUtils.e("readcard", "" + e.message)
                                    } finally {
                                        // Every outcome of the task, including failure and
                                        // exception, leads back to onRetry.
                                        onRetry()
                                    }
                                }
                            },
                        )
                    }
                    return
                }

                // 长帧（≥43 字节）：停止监听，交给 ReadCardTask 解码
                if (data.size >= 43 && data[0].toInt() == -86 && data[1].toInt() == 41 && data[2].toInt() == 31) {
                    notifyReadState(
                        StatusCode.FIND_CARD_SUCCESS.code,
                        StatusCode.FIND_CARD_SUCCESS.msg,
                    )
                    // The listener is detached before decoding, so later frames cannot start a
                    // second decode while this one runs. The first variant passes the frame itself
                    // to ReadCardTask, and the second passes null.
                    serialManager.setOnReceiveDataListener(null)
                    decodeFuture = executor.submit(ReadCardTask(this@CardReader, data))
                } else if (data.size >= 43 && data[0].toInt() == -69 && data[1].toInt() == 0 && data[2].toInt() == 76) {
                    notifyReadState(
                        StatusCode.FIND_CARD_SUCCESS.code,
                        StatusCode.FIND_CARD_SUCCESS.msg,
                    )
                    serialManager.setOnReceiveDataListener(null)
                    decodeFuture = executor.submit(ReadCardTask(this@CardReader, null))
                }
            }
        })
    }

    /**
     * Under keepAlive, a success or failure status makes the reader idle. This stops the loop,
     * because onRetry, clearPendingMessages and the frame listener all check idle.
     */
    override fun notifyReadState(statusCode: Int, result: String) {
        super.notifyReadState(statusCode, result)
        if (StatusCode.READCARD_FAILE.code == statusCode ||
            StatusCode.READCARD_SUCCESS.code == statusCode
        ) {
            if (keepAlive) {
                idle = true
            }
        }
    }

    /**
     * Setting idle and dropping the listener end the loop. The running decode task is cancelled,
     * and a final READCARD_READING notice is sent.
     */
    override fun readCardStop() {
        LogUtils.i("readcard", "")
        readingSectors = false
        idle = true
        listener = null
        SdkMessageQueue.instance.clear()
        if (decodeFuture != null && !decodeFuture!!.isDone()) {
            decodeFuture!!.cancel(true)
        }
        notifyReadState(StatusCode.READCARD_READING.code, "读卡关闭成功")
    }

    /**
     * Releases the reader. Cached ID data and the listener are cleared, any decode task is
     * cancelled and the serial port is closed. Only initReader opens the port again.
     */
    override fun readCardReleaseDestory() {
        idCardData = null
        listener = null
        Constant.OPEN_SERIALPORT = false
        if (decodeFuture != null && !decodeFuture!!.isDone()) {
            decodeFuture!!.cancel(true)
        }
        serialManager.close()
    }
}
