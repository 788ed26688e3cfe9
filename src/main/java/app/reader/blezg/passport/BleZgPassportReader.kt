/*
 * Drives a Bluetooth card reader through a read cycle. startCardRead takes the reader out of idle,
 * and onRetry closes any open card. Then clearPendingMessages submits a background task that scans
 * for a card and classifies it: bank and IC cards are answered locally, while ID cards are
 * registered with SdkMessageQueue for a remote decode. That decode goes on in onReadReady,
 * onSocketDataReceived and processSocketDataStep3, which relay framed APDUs between the queue and
 * the card before the sector reads that onSectorRead stores. Local failures mostly funnel back
 * into clearPendingMessages, and the shared flags idle, keepAlive, readStage and readingSectors
 * decide whether a cycle repeats or ends. When isPassportMode is set, the same queue instead
 * carries a JSON exchange for an electronic passport.
 */
package app.reader.blezg.passport

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.text.TextUtils
import com.vallerex.bean.BLEDataCacheBean
import com.vallerex.bean.EPassportData
import com.vallerex.bean.RepSocketData
import com.vallerex.bean.SDKMsgBean
import com.vallerex.bean.isBusy
import com.vallerex.bean.isOutTime
import com.vallerex.bean.isTokenExpired
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.constants.LocalCmd
import com.vallerex.constants.NFcCmd
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.MsgTypeEnums
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.ble.zg.BleZGManager
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.JsonUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import com.siecom.framework.device.SiecomDevice
import app.card.reader.BaseCardReader
import app.card.reader.CardReader
import draraTra.draraTra.readcard.RequestBuilder
import draraTra.draraTra.readcard.SdkMessageQueue

/**
 * BLE_ZG_BJ 蓝牙读卡器。
 */
class BleZgPassportReader : BaseCardReader() {


    //region 初始化阶段
    init {
        // The reader type is a global on Constant, so creating this reader switches it for the
        // whole process, whichever reader was used before.
        Constant.READCARD_TYPE = ReadCardType.BLE_ZG_BJ
        BLEDataCacheBean()
    }

    //endregion


    //region 字段定义

    private var passportData: EPassportData? = null

    /**
     * These three values are sent in the startEpassport request and compared with the cached
     * passportData before a new passport read. They start empty.
     */
    private var documentNumber: String = ""
    private var dateOfBirth: String = ""
    private var dateOfExpiry: String = ""

    /** Never set: this reader reads no passports (startReadPassport). */
    private var isPassportMode = false

    /** The reader answered its hardware number at init. */
    private var isDeviceReady = false

    //endregion


    /**
     * 读取证件数据：非护照模式下获取DN，护照模式下走ePassport流程。
     */
    override fun onReadReady() {
        // The ID card branch re-reads dn when needed, builds a request from it and hands control
        // to processRemoteResult. The other branch runs the passport JSON exchange inline until it
        // gets a result or a timeout.
        if (!isPassportMode) {
            //region 1 读取数据
            LogUtils.i(tag, "")
            try {
                // dn is re-read on the first remote stage (readStage 1) or whenever it is not a
                // 64-character hex string, that is 32 bytes. On later retries a valid dn is reused
                // without touching the card.
                if (readStage == 1 || TextUtils.isEmpty(dn) || dn.length != 64) {
                    // Each card exchange is a send followed by a receive of up to 64 bytes. A null
                    // receive is given exactly one second chance before the attempt is abandoned.
                    BleZGManager.init.sendCCAPDUData(NFcCmd.CMD_SectorDN, true)
                    var recResult: ByteArray? = BleZGManager.init.receiveCCData(64)
                    //第一次未取到数据时再读一次
                    if (recResult == null) {
                        recResult = BleZGManager.init.receiveCCData(64)
                    }
                    // Returning through clearPendingMessages(true) keeps the found card and counts
                    // another remote stage, because readStage is incremented again in the
                    // submitted task.
                    if (recResult == null) {
                        dn = ""
                        clearPendingMessages(true)
                        return
                    } else {
                        // The first command's reply only confirms the card answered. The reply to
                        // CMD_READ_DN is the value that is stored.
                        BleZGManager.init.sendCCAPDUData(NFcCmd.CMD_READ_DN, true)
                        recResult = BleZGManager.init.receiveCCData(64)
                        if (recResult == null) {
                            recResult = BleZGManager.init.receiveCCData(64)
                        }
                        if (recResult == null) {
                            dn = ""
                            notifyReadState(StatusCode.READCARD_READING.code, "")
                            clearPendingMessages(true)
                            return
                        }
                        // An all-zero reply is treated like no reply: dn is cleared so the next
                        // stage reads it again.
                        if (BytesUtils.isByteArrayAllZero(recResult)) {
                            dn = ""
                            notifyReadState(StatusCode.READCARD_READING.code, "")
                            clearPendingMessages(true)
                            return
                        } else {
                            // Cached sector and finger data belong to one dn value. When a
                            // different card answers, they are dropped, so old sectors are never
                            // combined with a new card.
                            val currentDn = BytesUtils.bytesToHexString(recResult)
                            if (currentDn != dn) {
                                //DN码改变的时候清除缓存数据。
                                sector3Data = null
                                sector4Data = null
                                sector5Data = null
                                fingerData = null
                            }
                            dn = currentDn
                        }
                    }
                }
                LogUtils.i(tag, "dn： $dn")
                // processRemoteResult comes from the base class and continues with pendingRequest.
                // The bytes of the 32-byte dn become the payload of socketCmd with code -1.
                pendingRequest =
                    ReadCardUtils.socketCmd(-1, BytesUtils.hexStringToBytes(dn))
                processRemoteResult()
            } catch (e: Exception) {
                notifyReadState(StatusCode.READCARD_READING.code, "")
                clearPendingMessages(true)
                return
            }
            return
            //endregion
        } else {
            //region 1 读取数据
            passportData = null
            startTime = SystemClock.elapsedRealtime()
            // startTime marks the start of the 12-second budget that the polling loop below
            // checks.
            try {
                var isReadComplete = false
                var dgList = HashMap<String, Any?>()
                dgList["type"] = MsgTypeEnums.startEpassport.typeName
                dgList["documentNumberStr"] = documentNumber
                dgList["dateOfBirthStr"] = dateOfBirth
                dgList["dateOfExpiryStr"] = dateOfExpiry
                dgList["isPassportPhoto"] = Constant.isPassportPhoto
                dgList["decodePhotoType"] = 2
                dgList["token"] = SpManager.token
                // sdkCode is added only when a card prefix exists, so the key is simply absent
                // from the JSON otherwise. The same pattern repeats in every message built here.
                val srvCode = RequestBuilder.getCardPrefix()
                if (srvCode != null) {
                    dgList["sdkCode"] = srvCode
                }

                val initJson = try {
                    JsonUtils.gson.toJson(dgList)
                } catch (e: Exception) {
                    LogUtils.e("JsonUtils", "" + e.message)
                    ""
                }
                // Outgoing messages are newline-terminated JSON lines. If serialization fails, an
                // empty line is still enqueued.
                SdkMessageQueue.instance.enqueue(initJson + "\n")

                // Each pass handles at most one queued message. The loop ends on resultOk,
                // resultFail, a handling exception, or 12000 ms after startTime, whichever comes
                // first.
                while (true) {
                    val jsonData = SdkMessageQueue.instance.poll()
                    try {
                        val msgBean = try {
                            JsonUtils.gson.fromJson(jsonData, SDKMsgBean::class.java)
                        } catch (e: Exception) {
                            LogUtils.e("JsonUtils", "" + e.message)
                            null
                        }
                        if (msgBean != null) {
                            // Each sendApdu is forwarded to the card with a 256-byte limit and a
                            // 500 timeout. The reply echoes the request's uid so the other side
                            // can match it. dgList is reused, so clear() drops the previous
                            // message's keys.
                            if (msgBean.getType() == MsgTypeEnums.sendApdu.typeName) {
                                dgList.clear()
                                dgList["type"] = MsgTypeEnums.apduResponse.typeName
                                dgList["uid"] = msgBean.getUid()
                                val data = msgBean.getData()
                                dgList["data"] =
                                    BleZGManager.init.sendAPDUWithReturn(data, 256, 500, false)
                                dgList["token"] = SpManager.token
                                val srvCode = RequestBuilder.getCardPrefix()
                                if (srvCode != null) {
                                    dgList["sdkCode"] = srvCode
                                }
                                val responseJson = try {
                                    JsonUtils.gson.toJson(dgList)
                                } catch (e: Exception) {
                                    LogUtils.e("JsonUtils", "" + e.message)
                                    ""
                                }
                                SdkMessageQueue.instance.enqueue(responseJson + "\n")
                            } else if (msgBean.getType() == MsgTypeEnums.ePassportKeySeed.typeName) {
                                //不做处理
                            } else if (msgBean.getType() == MsgTypeEnums.startEPassportImage2.typeName) {
                                // Empty commands in a startEPassportImage2 batch are skipped, so
                                // the reply list can be shorter than the request list. Entries
                                // whose card call returned null stay in it as null.
                                val multiResponseData = ArrayList<ByteArray?>()

                                try {
                                    val dataMulti = msgBean.getDataMulti()
                                    if (dataMulti != null) {
                                        for (cmdItem in dataMulti) {
                                            if (cmdItem.isNotEmpty()) {
                                                multiResponseData.add(
                                                    BleZGManager.init
                                                        .sendAPDUWithReturn(cmdItem, 256, 500, false)
                                                )
                                            }
                                        }
                                    }
                                } catch (e: Exception) {
                                } finally {
                                    // Sitting in finally, the multi-response is sent even when the
                                    // batch stops part way, carrying the replies gathered so far.
                                    enqueueMultiResponse(dgList, msgBean, multiResponseData)
                                }
                            } else if (msgBean.getType() == MsgTypeEnums.resultOk.typeName) {
                                // A resultOk whose msg cannot be parsed leaves passportData null,
                                // so the read ends as a failure, not a success.
                                val stringResult: String = msgBean.getMsg()
                                passportData = try {
                                    JsonUtils.gson.fromJson(stringResult, EPassportData::class.java)
                                } catch (e: Exception) {
                                    LogUtils.e("JsonUtils", "" + e.message)
                                    null
                                }
                                isReadComplete = true
                            } else if (msgBean.getType() == MsgTypeEnums.resultFail.typeName) {
                                passportData = null
                                isReadComplete = true
                            }
                        }
                    } catch (e: Exception) {
                        //结束本次读卡流程
                        isReadComplete = true
                    }

                    //超过指定时间不再读取
                    if (!isReadComplete && (SystemClock.elapsedRealtime() - startTime) < 12000) {
                        // Nothing arrived or the result is not final yet, and time remains, so the
                        // loop polls again.
                        continue
                    }
                    // A timeout, resultFail or parse failure all reach this point with
                    // passportData null. Only a parsed result clears the queue and posts the
                    // result to the listener.
                    if (passportData == null) {
                        notifyReadState(StatusCode.READCARD_FAILE.code, "")
                    } else {
                        SdkMessageQueue.instance.clear()
                        notifyReadState(
                            StatusCode.READCARD_SUCCESS.code,
                            StatusCode.READCARD_SUCCESS.msg
                        )
                        postReadTask()
                    }
                    break
                }
            } catch (e: Exception) {
                LogUtils.e(tag, "" + e.message)
                notifyReadState(StatusCode.READCARD_FAILE.code, "")
            }
            //endregion
        }
    }

    /**
     * Builds an apduResponseMulti reply that carries the batch's uid and the per-command results,
     * in the order the non-empty commands were sent, then enqueues it.
     */
    private fun enqueueMultiResponse(
        dgList: HashMap<String, Any?>,
        msgBean: SDKMsgBean,
        multiResponseData: ArrayList<ByteArray?>
    ) {
        dgList.clear()
        dgList["type"] = MsgTypeEnums.apduResponseMulti.typeName
        dgList["uid"] = msgBean.getUid()
        dgList["dataMulti"] = multiResponseData
        dgList["token"] = SpManager.token
        val srvCode = RequestBuilder.getCardPrefix()
        if (srvCode != null) {
            dgList["sdkCode"] = srvCode
        }

        val initJson = try {
            JsonUtils.gson.toJson(dgList)
        } catch (e: Exception) {
            LogUtils.e("JsonUtils", "" + e.message)
            ""
        }
        SdkMessageQueue.instance.enqueue(initJson)
    }


    /**
     * Posting through the handler means the listener's passport callback runs on the handler's
     * thread, not on the background read thread.
     */
    private fun postReadTask() {
        handler.post(ReadCardTask(this))
    }

    /**
     * This is the third remote step. The card's reply to the relayed command is only checked for
     * null before the sector reads begin.
     */
    fun processSocketDataStep3(socketData: RepSocketData?) {
        LogUtils.i(
            tag,
            "当前解码进度===========================3==========================="
        )
        try {
            var apduSerData = socketData!!.data ?: throw NullPointerException()
            // Server payloads carry three leading framing bytes and one trailing byte. For a
            // 20-byte payload, retData gets 16 bytes copied from indices 3 to 18.
            val retData = ByteArray(apduSerData.size - 4)

            System.arraycopy(apduSerData, 3, retData, 0, retData.size)
            BleZGManager.init.sendCCAPDUData(retData, true)
            val finalResult = BleZGManager.init.receiveCCData(64)
            if (finalResult == null) {
                notifyReadState(
                    StatusCode.READCARD_READING.code,
                    "本地通信失败3,重试中" + StatusCode.LOCAL_DATA_ERROR.code
                )
                clearPendingMessages(true)
                return
            } else {
                // readingSectors must be true before the sector reads run, because onSectorRead
                // ignores calls while it is false.
                readingSectors = true
                if (Constant.isOneReadAllCardData) {
                    //一次性读取数据
                    readAllSectors()
                } else {
                    //单步执行
                    readSectorsSequentially()
                }
            }
        } catch (e: Exception) {
            LogUtils.e(tag, "")
            notifyReadState(StatusCode.READCARD_READING.code, "")
            clearPendingMessages(true)
        }
    }

    /**
     * Limits the recursion in onRetry to one extra attempt per failure.
     */
    private var retryingClose = false

    /**
     * The card is closed and stage counters reset only while a read is active. An idle reader
     * ignores the call.
     */
    override fun onRetry() {
        LogUtils.i(tag, "")
        try {
            if (!idle) {
                //重置socket部分解码结果，需要重新解码
                pendingRequest = ""
                // Resetting readStage to 0 gives the next card up to four remote stages again.
                readStage = 0 // 复位执行读卡指令
                readState = 0
                uuid = ""
                // The reply to the close command, up to 11 bytes within 800, is awaited but not
                // inspected. It only paces the reset before a fresh scan.
                BleZGManager.init.sendCCAPDUData(LocalCmd.CMD_Close_MOVEN_CARD)
                BleZGManager.init.receiveCCData(11, 800, false)
                // false means a full restart: the submitted task rescans for a card and resets
                // startTime, instead of continuing remote stages on the same card.
                clearPendingMessages(false)
            }
        } catch (e: Exception) {
            notifyReadState(
                StatusCode.READCARD_FAILE.code,
                "" + StatusCode.UNKONW_ERROR.code
            )
            LogUtils.e(tag, "" + e.message)
            // One more attempt; a second failure in a row ends the retries.
            if (!retryingClose) {
                // The flag is set around the nested call, so a second exception there does not
                // recurse again. It is cleared afterwards so the next separate failure may retry
                // once.
                retryingClose = true
                onRetry()
                retryingClose = false
            }
        }
    }

    /**
     * dgStep indexes both LocalCmd tables. Steps 3 to 5 fill the matching sector field and step 6
     * fills fingerData. For other steps the reply is neither stored nor checked, except for null.
     */
    override fun onSectorRead(dgStep: Int) {
        val readlen: Int = LocalCmd.CMD_READ_LENGTH[dgStep]
        var resultCmd = byteArrayOf()
        resultCmd += LocalCmd.CMD_USB_READ[dgStep]

        if (readingSectors) {
            BleZGManager.init.sendCCAPDUData(resultCmd, false)
            var dResult = BleZGManager.init.receiveCCData(readlen, 800, false)
            when (dgStep) {
                3 -> {
                    // A reply shorter than readlen counts as a failure. A longer reply is cut to
                    // exactly readlen bytes, so a readlen of 1024 with 1030 bytes received keeps
                    // bytes 0 to 1023.
                    if (dResult != null && dResult.size >= readlen) {
                        sector3Data = dResult.copyOfRange(0, readlen)
                    } else {
                        dResult = null
                        sector3Data = null
                    }
                }

                4 -> {
                    if (dResult != null && dResult.size >= readlen) {
                        sector4Data = dResult.copyOfRange(0, readlen)
                    } else {
                        dResult = null
                        sector4Data = null
                    }
                }

                5 -> {
                    if (dResult != null && dResult.size >= readlen) {
                        sector5Data = dResult.copyOfRange(0, readlen)
                    } else {
                        dResult = null
                        sector5Data = null
                    }
                }

                6 -> {
                    // Finger data is the only sector with a special case: an all-zero reply is
                    // stored as received, even if shorter than readlen. An empty or otherwise
                    // short reply is a failure.
                    if (dResult == null || dResult.size == 0) {
                        dResult = null
                    } else if (BytesUtils.isByteArrayAllZero(dResult)) {
                        //全 0，保留原始数据
                    } else if (dResult.size >= readlen) {
                        dResult = dResult.copyOfRange(0, readlen)
                    } else {
                        dResult = null
                    }
                    fingerData = dResult
                }
            }
            // Any failed sector stops further sector reads and starts a retry with the same card.
            // Sectors already stored are kept until dn changes.
            if (dResult == null) {
                readingSectors = false
                notifyReadState(
                    StatusCode.READCARD_READING.code,
                    "ReadDGDatav" + dgStep + " 本地通讯失败,重试中" + StatusCode.LOCAL_DATA_ERROR.code
                )
                clearPendingMessages(true)
            }
        }
    }


    /**
     * Unlike readCardStop, this also forgets the card and passport data and the saved Bluetooth
     * address, so a later start needs a fresh connection.
     */
    override fun readCardReleaseDestory() {
        idCardData = null
        passportData = null
        listener = null
        SpManager.bluetoothAddress = ""
        if (decodeFuture != null && !decodeFuture!!.isDone) {
            decodeFuture!!.cancel(true)
        }
        BleZGManager.init.disConnectBtDevice()
    }

    /**
     * Setting idle stops the submitted task at its next idle check, and cancelling decodeFuture
     * interrupts a running one. listener is cleared before the final notification.
     */
    override fun readCardStop() {
        LogUtils.i(tag, "")
        readingSectors = false
        idle = true
        listener = null
        SdkMessageQueue.instance.clear()
        if (decodeFuture != null && !decodeFuture!!.isDone) {
            decodeFuture!!.cancel(true)
        }
        notifyReadState(StatusCode.READCARD_READING.code, "读卡关闭成功")
        BleZGManager.init.disConnectBtDevice()
    }


    /**
     * Returns null instead of touching the link unless init has read the hardware number and the
     * device reports a connection.
     */
    override fun sendAPDUWithReturn(apdu: ByteArray, outTime: Int): ByteArray? {
        if (isDeviceReady && SiecomDevice.isConnected()) {
            return BleZGManager.init.sendAPDUWithReturn(
                apdu,
                256,
                outTime,
                false
            )
        }
        return null
    }


    /**
     * This is the second remote step. The server's command is relayed to the card, the card's
     * challenge reply and its internal-authentication reply are collected, and both are posted
     * back before waiting for the third step.
     */
    override fun onSocketDataReceived(socketData: RepSocketData?) {
        LogUtils.i(
            tag,
            "当前解码进度===========================2==========================="
        )
        try {
            var apduSerData = socketData!!.data ?: throw NullPointerException()
            // Uses the same framing as processSocketDataStep3: three leading bytes and one
            // trailing byte are stripped before the rest is sent to the card.
            val retData = ByteArray(apduSerData.size - 4)
            System.arraycopy(apduSerData, 3, retData, 0, retData.size)
            BleZGManager.init.sendCCAPDUData(retData, true)
            val random = BleZGManager.init.receiveCCData(64)
            if (random == null) {
                notifyReadState(
                    StatusCode.READCARD_READING.code,
                    "本地通信失败1,重试中" + StatusCode.LOCAL_DATA_ERROR.code
                )
                clearPendingMessages(true)
                return
            } else {
                BleZGManager.init.sendCCAPDUData(NFcCmd.CMD_InternalAuthentic, true)
                val sum = BleZGManager.init.receiveCCData(64)
                if (sum == null) {
                    notifyReadState(
                        StatusCode.READCARD_READING.code,
                        "本地通信失败2,重试中" + StatusCode.LOCAL_DATA_ERROR.code
                    )
                    clearPendingMessages(true)
                    return
                } else {
                    // Layout sent with socketCmd code 1: two zero bytes, the full challenge reply,
                    // then the first 8 bytes of the authentication reply. A 16-byte challenge
                    // gives a 26-byte payload.
                    var macData = byteArrayOf()
                    macData += byteArrayOf(0x00, 0x00)
                    macData += random
                    macData += sum.copyOfRange(0, 8)
                    val postData = ReadCardUtils.socketCmd(
                        1,
                        macData
                    ) ?: throw NullPointerException()
                    SdkMessageQueue.instance.enqueue(postData)
                    // A successful answer continues straight into step 3 on this thread, so the
                    // whole remote exchange for one card runs within one task.
                    val socketResult = SdkMessageQueue.instance.awaitRemoteResult("")
                    if (socketResult != null) {
                        if (socketResult.success) {
                            processSocketDataStep3(socketResult)
                            return
                        }
                        val msg = socketResult.msg
                        // Token expiry, busy and timeout answers fall through to a retry on the
                        // same card. Any other server message ends the read with that message and
                        // no retry.
                        if (isTokenExpired(msg) || isBusy(msg) || isOutTime(msg)) {
                            //重试读卡
                        } else {
                            //直接结束读卡
                            SdkMessageQueue.instance.clear()
                            notifyReadState(
                                StatusCode.READCARD_FAILE.code,
                                "" + socketResult.msg
                            )
                            return
                        }
                    } else {
                        notifyReadState(StatusCode.READCARD_READING.code, "")
                    }
                    // A null answer and the retryable answers both end here. The retry counts
                    // against the readStage limit.
                    clearPendingMessages(true)
                    return
                }
            }
        } catch (e: Exception) {
            LogUtils.e(tag, "")
            notifyReadState(StatusCode.READCARD_READING.code, "")
            clearPendingMessages(true)
        }
    }


    /**
     * 单次读卡。
     *
     * @param readCardListener
     */
    @Synchronized
    override fun startCardRead(
        context: Context,
        readCardListener: ReadCardListener
    ) {
        // The facade is notified before the idle check, so it also sees calls that this reader
        // then ignores because a read is already running.
        CardReader.ReaderFacade.startCardRead(context, readCardListener)
        LogUtils.i(tag, "开启外部调用单次读卡")
        //不是已关闭状态不能再次打开读卡
        if (!idle) {
            return
        }
        // Leaving idle before onRetry matters: onRetry does nothing while idle, and the submitted
        // task checks idle before scanning.
        idle = false
        // With keepAlive true, each finished or failed attempt sets idle instead of rescanning, so
        // one call yields one result.
        keepAlive = true
        listener = readCardListener

        LogUtils.isLogToFile(SpManager.isLogSaveFile, context)

        if (listener != null) {
            notifyReadState(StatusCode.READCARD_READING.code, "")
            //清理上一次的数据
            readState = 0
            // onRetry resets the stages and calls clearPendingMessages(false), which starts a full
            // card scan on the executor.
            onRetry()
        }
    }

    /**
     * True means no read is active and a new startCardRead will be accepted.
     */
    override fun isReaderReady(): Boolean {
        return idle
    }

    /**
     * 结束本次读卡，并在设备仍连接时重新提交读卡任务。
     *
     * @param isRetry 为 true 时不重新寻卡，直接重试读取
     */
    override fun clearPendingMessages(isRetry: Boolean) {
        // Any task still running is cancelled before a new one is submitted, so only one read task
        // runs at a time.
        readingSectors = false
        SdkMessageQueue.instance.clear()
        if (decodeFuture != null && !decodeFuture!!.isDone) {
            decodeFuture!!.cancel(true)
        }
        // With the device disconnected, nothing is retried. The stop is posted to the handler so
        // it runs after this call returns.
        if (!SiecomDevice.isConnected()) {
            notifyReadState(
                StatusCode.READCARD_FAILE.code,
                "" + StatusCode.LOCAL_DATA_ERROR.code
            )
            // Stopped once the failure has reached the listener.
            handler.post { readCardStop() }
            return
        }
        // startTime is kept across retries of the same card, so durations measured from it include
        // the failed attempts.
        if (!isRetry) {
            startTime = SystemClock.elapsedRealtime()
        }
        // The task rechecks idle when it runs, so a stop between submission and execution makes it
        // do nothing.
        decodeFuture = executor.submit(Runnable {
            if (!idle) {
                try {
                    if (isPassportMode) {
                        notifyReadState(
                            StatusCode.FIND_CARD_SUCCESS.code,
                            StatusCode.FIND_CARD_SUCCESS.msg
                        )
                        notifyReadState(StatusCode.READCARD_START.code, "")
                        // When a photo is required, a cached passport without an image is
                        // discarded, so it cannot satisfy the cache check.
                        if (Constant.isPassportPhoto) {
                            if (passportData?.image == null) {
                                passportData = null
                            }
                        }
                        //本地缓存与当前证件信息一致时直接返回缓存
                        if (Constant.isOpenLocalCache
                            && passportData?.documentNumber == documentNumber
                            && passportData?.dateOfBirth == dateOfBirth
                            && passportData?.dateOfExpiry == dateOfExpiry
                        ) {
                            // A cache hit returns the stored passport with a fresh duration and
                            // skips the card. Without the photo option, the cached head image is
                            // removed before delivery.
                            decodeStartTime = SystemClock.elapsedRealtime()
                            passportData?.duration = SystemClock.elapsedRealtime() - startTime
                            if (!Constant.isPassportPhoto) {
                                passportData?.headBitmap = null
                            }
                            onReadComplete()
                            notifyReadState(StatusCode.READCARD_SUCCESS.code, "")
                            postReadTask()
                            if (!keepAlive) {
                                onRetry()
                            } else {
                                idle = true
                            }
                            return@Runnable
                        }
                        idCardData = null
                        passportData = null
                        LogUtils.i(tag, "")
                        //token 未过期时直接读取
                        if (SpManager.token != ""
                            && socketOkTime != 0L
                            && SystemClock.elapsedRealtime() - socketOkTime <= 180000
                        ) {
                            // A non-empty token from a successful exchange no more than 180000 ms
                            // (three minutes) ago lets the read start directly, without
                            // registering for a new remote session.
                            onReadReady()
                            return@Runnable
                        }
                        // An older or missing token is cleared, and the reader registers with the
                        // queue so the remote side drives the next step.
                        SpManager.token = ""
                        SdkMessageQueue.instance.register(this@BleZgPassportReader)
                        return@Runnable
                    }
                    passportData = null
                    // On a retry (isRetry true) the scan is skipped and the card found earlier is
                    // reused, along with its cached sectors.
                    if (!isRetry) {
                        sector3Data = null
                        sector4Data = null
                        sector5Data = null
                        fingerData = null
                        LogUtils.i("readcard", "发送寻卡指令")
                        notifyReadState(
                            StatusCode.FIND_CARD_START.code,
                            StatusCode.FIND_CARD_START.msg
                        )
                        // A negative send result counts as a failed send. readState counts the
                        // resends, and the scan gives up once readState passes 3, after five sends
                        // in all.
                        var sendResult = BleZGManager.init.sendCCAPDUData(LocalCmd.CMD_OpenAutoScan)
                        while (sendResult < 0) {
                            if (readState > 3) {
                                notifyReadState(
                                    StatusCode.FIND_CARD_FAIL.code,
                                    StatusCode.FIND_CARD_FAIL.msg
                                )
                                notifyReadState(
                                    StatusCode.READCARD_FAILE.code,
                                    "" + StatusCode.USB_SYSYTEMREEOE_CODE.code
                                )
                                SystemClock.sleep(400L)
                                if (!keepAlive) {
                                    onRetry()
                                } else {
                                    idle = true
                                }
                                return@Runnable
                            }
                            readState++
                            sendResult = BleZGManager.init.sendCCAPDUData(LocalCmd.CMD_OpenAutoScan)
                        }
                        readState = 0
                        // The same five-attempt limit applies to the 11-byte scan reply, with a
                        // 100 ms pause between attempts. On failure the 400 ms sleep before
                        // restarting spaces out repeated scans.
                        while (BleZGManager.init.receiveCCData(11, 1000, false) == null) {
                            if (readState > 3) {
                                notifyReadState(
                                    StatusCode.FIND_CARD_FAIL.code,
                                    StatusCode.FIND_CARD_FAIL.msg
                                )
                                notifyReadState(
                                    StatusCode.READCARD_FAILE.code,
                                    "" + StatusCode.USB_SYSYTEMREEOE_CODE.code
                                )
                                SystemClock.sleep(400L)
                                if (!keepAlive) {
                                    onRetry()
                                } else {
                                    idle = true
                                }
                                return@Runnable
                            }
                            SystemClock.sleep(100L)
                            readState++
                        }
                        readState = 0
                        LogUtils.i("readcard", "")
                        // The card-found message is read with a 64-byte limit. A missing message
                        // ends this attempt with a find-card failure.
                        val cardResult = BleZGManager.init.receiveCCData(64, 1000, false, byteArrayOf())
                        if (cardResult == null) {
                            notifyReadState(
                                StatusCode.FIND_CARD_FAIL.code,
                                StatusCode.FIND_CARD_FAIL.msg
                            )
                            if (!keepAlive) {
                                onRetry()
                            } else {
                                idle = true
                            }
                            return@Runnable
                        }
                        LogUtils.i("readcard", "" + BytesUtils.bytesToHexString(cardResult))
                        Constant.count = 0L
                        // A stop during the scan is honoured here before the card is classified or
                        // reported.
                        if (idle) {
                            return@Runnable
                        }
                        //非身份证：依次尝试银行卡、IC卡
                        if (cardResult[0] != LocalCmd.CMD_AutoScan_ID_OK[1]) {
                            // The first byte of the scan reply selects the path. Anything other
                            // than the ID card marker is tried as a bank card and otherwise taken
                            // as an IC card, all without contacting the remote side.
                            notifyReadState(
                                StatusCode.FIND_CARD_SUCCESS.code,
                                StatusCode.FIND_CARD_SUCCESS.msg
                            )
                            if (idle) {
                                return@Runnable
                            }
                            icCardSlot = -1
                            uuid = ""
                            // The bank path runs only when bank scanning is enabled and the card's
                            // application select succeeds. A non-empty result map marks the card
                            // as a bank card, and its JSON becomes uuid.
                            if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_BANK)
                                && icCardSlot == -1
                                && pbocUtil.pbocAppSelect() >= 0
                            ) {
                                val hashMap = pbocUtil.pbocCertificateNum()
                                hashMap["transDetail"] = pbocUtil.pbocGetTransDetail()
                                val bankJson = try {
                                    JsonUtils.gson.toJson(hashMap)
                                } catch (e: Exception) {
                                    LogUtils.e("JsonUtils", "" + e.message)
                                    ""
                                }
                                if (!hashMap.isEmpty()) {
                                    icCardSlot = StatusCode.CARD_BANK.code
                                    uuid = bankJson
                                }
                            }
                            if (icCardSlot == -1) {
                                icCardSlot = StatusCode.CARD_IC.code
                                val hexResult = BytesUtils.bytesToHexString(cardResult)
                                // The IC card's UID is taken from the scan reply: the second byte
                                // gives its length, and that many bytes follow. A length of 4
                                // gives hex characters 4 to 11, that is bytes 2 to 5.
                                val uidLength = BytesUtils.hexToDec(hexResult.subSequence(2, 4).toString())
                                uuid = hexResult.subSequence(4, uidLength * 2 + 4).toString()
                            }
                            // Handler message 1004 reports the bank or IC result. Message 1001,
                            // used for the cached ID card below, is a separate signal.
                            if (icCardSlot != -1 && uuid.length > 0) {
                                notifyReadState(
                                    StatusCode.READCARD_SUCCESS.code,
                                    "其他类型卡类型，解码完成"
                                )
                                handler.sendEmptyMessage(1004)
                                onReadComplete()
                            }
                            if (!keepAlive) {
                                onRetry()
                                return@Runnable
                            }
                            idle = true
                            return@Runnable
                        }
                        // For an ID card, bytes 2 to 9 of the scan reply, as 16 hex characters,
                        // form uuid. The cache check and the stale-data checks use this value.
                        val cardId = ByteArray(8)
                        System.arraycopy(cardResult, 2, cardId, 0, 8)
                        uuid = BytesUtils.bytesToHexString(cardId)
                        LogUtils.i("readcard", "")
                        startTime = SystemClock.elapsedRealtime()
                        notifyReadState(
                            StatusCode.FIND_CARD_SUCCESS.code,
                            StatusCode.FIND_CARD_SUCCESS.msg
                        )
                        Constant.count = 0L
                        LogUtils.i("readcard", "" + uuid)
                        startTime = SystemClock.elapsedRealtime()
                        notifyReadState(
                            StatusCode.FIND_CARD_SUCCESS.code,
                            StatusCode.FIND_CARD_SUCCESS.msg
                        )
                        notifyReadState(StatusCode.READCARD_START.code, "")
                    }
                    //同一张卡且开启本地缓存时直接返回缓存
                    if (Constant.isOpenLocalCache) {
                        // A read of the same card within the cache window returns the stored
                        // idCardData with a new distime, and no remote stage is used.
                        if (idCardData?.uuid == uuid) {
                            decodeStartTime = SystemClock.elapsedRealtime()
                            idCardData?.distime = SystemClock.elapsedRealtime() - startTime
                            onReadComplete()
                            notifyReadState(StatusCode.READCARD_SUCCESS.code, "")
                            handler.sendEmptyMessage(1001)
                            if (!keepAlive) {
                                onRetry()
                            } else {
                                idle = true
                            }
                            return@Runnable
                        }
                    }
                    idCardData = null
                    // readStage counts remote stages for the current card. Values 0 to 3 are
                    // incremented and registered, giving four tries. When readStage reaches 4, the
                    // read fails with SOCKET_SYS_CODE.
                    if (readStage <= 3) {
                        readStage++
                        LogUtils.i(tag, "")
                        SdkMessageQueue.instance.register(this@BleZgPassportReader)
                        return@Runnable
                    }
                    LogUtils.i(tag, "")
                    notifyReadState(
                        StatusCode.READCARD_FAILE.code,
                        "" + StatusCode.SOCKET_SYS_CODE.code
                    )
                    if (keepAlive) {
                        idle = true
                        return@Runnable
                    }
                    onRetry()
                } catch (e: Exception) {
                    notifyReadState(StatusCode.READCARD_FAILE.code, "" + e.message)
                    LogUtils.e(tag, "" + e.message)
                    if (!keepAlive) {
                        onRetry()
                    } else {
                        idle = true
                    }
                }
            }
        })
    }


    /**
     * 循环读卡，当前不支持。
     *
     * @param readCardListener
     */
    @Synchronized
    override fun startCardDetect(
        context: Context,
        readCardListener: ReadCardListener
    ) {
        CardReader.ReaderFacade.startCardDetect(context, readCardListener)
        readCardListener.onReadCardState(
            StatusCode.READCARD_FAILE.code,
            "暂不支持循环读取"
        )
    }

    /**
     * 护照/通行证读取，当前不支持。
     *
     * @param intent
     * @param readCardListener
     */
    override fun startReadPassport(
        context: Context,
        intent: Intent,
        documentNumberStr: String,
        dateOfBirthStr: String,
        dateOfExpiryStr: String,
        readCardListener: ReadCardListener
    ) {
        super.startReadPassport(
            context,
            intent,
            documentNumberStr,
            dateOfBirthStr,
            dateOfExpiryStr,
            readCardListener
        )
        readCardListener.onReadCardState(
            StatusCode.READCARD_FAILE.code,
            "暂不支持护照/通行证读取"
        )
    }

    /**
     * 初始化设备：保存服务地址与设备信息，并读取硬件号。
     */
    override fun initReaderWithIp(context: Context, appid: String, mIP: String, mPort: Int, initListener: InitListener) {
        // A new server address is applied only when both the IP and the port are given. Otherwise
        // the earlier Constant and SpManager values stay in use.
        if (!mIP.isEmpty() && mPort != 0) {
            //如果输入了IP及端口号，则根据新的IP和端口进行数据请求。
            Constant.SOCKETIP = mIP
            Constant.PORT = mPort

            SpManager.serviceIp = mIP
            SpManager.servicePort = mPort
        }
        //获取设备id
        val devicesId: String = DevicesUtils.getDeviceId(context)

        SpManager.deviceId = devicesId
        // The token is cleared so that the first read after init registers a new remote session
        // instead of reusing one.
        SpManager.token = ""
        SpManager.appid = appid
        var code: Int
        var msg: String

        // The hardware number is requested with an empty command and read back as up to 17 bytes
        // within 1000. Failure leaves isDeviceReady unchanged, and the listener gets ININ_FAILE.
        if (SiecomDevice.isConnected()) {
            BleZGManager.init.sendCCAPDUData(byteArrayOf())
            val deviceResult =
                BleZGManager.init.receiveCCData(17, 1000, false)

            if (deviceResult != null) {
                if (deviceResult.size >= 6) {
                    // The first 6 reply bytes become a 12-character hex hardware number. SNH joins
                    // appid, that number and the Android device id with ampersands, as in
                    // appid&0a1b2c3d4e5f&deviceId.
                    val deviceId = BytesUtils.bytesToHexString(deviceResult.copyOfRange(0, 6))
                    //硬件id
                    Constant.hardwareNumber = deviceId
                    //SNH：appid&硬件号&设备id
                    Constant.SNH = "$appid&$deviceId&$devicesId"
                    SpManager.SNH = Constant.SNH
                    SpManager.hardwareNumber = deviceId

                    // Only this success path sets isDeviceReady. That flag gates
                    // sendAPDUWithReturn and transceive.
                    isDeviceReady = true
                    code = StatusCode.ININ_OK.code
                    msg = StatusCode.ININ_OK.msg
                } else {
                    code = StatusCode.ININ_FAILE.code
                    msg = "${StatusCode.ININ_FAILE.msg}"
                }
            } else {
                code = StatusCode.ININ_FAILE.code
                msg = "${StatusCode.ININ_FAILE.msg}"
            }
        } else {
            code = StatusCode.ININ_FAILE.code
            msg = "${StatusCode.ININ_FAILE.msg},请检查蓝牙设备是否连接成功"
        }
        initListener.onResponse(code, msg)
    }


    /**
     * Uses a 350 timeout instead of the caller-chosen one. A null card reply becomes an empty
     * array, and without a ready device the base class handles the call.
     */
    override fun transceive(data: ByteArray): ByteArray {
        if (isDeviceReady && SiecomDevice.isConnected()) {
            return BleZGManager.init.sendAPDUWithReturn(
                data,
                256,
                350,
                false
            ) ?: ByteArray(0)
        }
        return super.transceive(data)
    }

    /** Hands the passport read to the listener (main thread). */
    private class ReadCardTask(private val reader: BleZgPassportReader) : Runnable {
        /**
         * Delivers only passport data. If passportData or listener has been cleared by the time
         * the task runs, nothing is delivered.
         */
        override fun run() {
            reader.passportData?.let { reader.listener?.onReadPassportSuccess(it) }
        }
    }


}
