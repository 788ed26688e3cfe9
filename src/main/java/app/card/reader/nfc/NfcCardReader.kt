/*
 * Reads an NFC card from an Android intent and chooses a path by the tag's technology list. NfcB
 * tags go through a multi-step loop. clearPendingMessages starts each attempt on the executor,
 * onReadReady reads the DN, onSocketDataReceived and handleReadResult relay server replies to the
 * card, and onSectorRead fills the sector fields. IsoDep tags are offered in turn to the LCT,
 * passport, SIM-select and bank readers, and any tag without NfcB that is left over is reported by
 * its ID. The NfcB steps share the fields idle, readingSectors, readStage, decodeFuture, dn, uuid
 * and the sector buffers. Every recoverable error goes back through clearPendingMessages(true),
 * and that retry loop ends when idle is set or readStage passes 3.
 */
package app.card.reader.nfc

import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.NfcA
import android.nfc.tech.NfcB
import android.os.SystemClock
import android.text.TextUtils
import app.card.reader.BaseCardReader
import app.card.reader.CardReader.ReaderFacade
import app.core.nfc.card.reader.CardReader
import app.card.reader.nfc.reader.LctCardReader
import app.nfc.NfcTransceiver
import app.sdk.reader.nfc.card.PassportReader
import draraTra.draraTra.readcard.SdkMessageQueue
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
import com.vallerex.extentions.RxLifeScope
import com.vallerex.listener.InitListener
import com.vallerex.listener.NFCErrorListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.listener.SocketDataListener
import com.vallerex.local.nfc.bank.PBOCUtil
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.JsonUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class NfcCardReader : BaseCardReader(), SocketDataListener {

    /**
     * Creating any instance sets the global read type to NFC, so code that reads
     * Constant.READCARD_TYPE afterwards sees NFC.
     */
    init {
        Constant.READCARD_TYPE = ReadCardType.NFC
    }

    /**
     * Calls initListener exactly once: ININ_FAILE when the device id is empty, otherwise ININ_OK
     * after the settings are stored. SNH joins the appid, the word nfc and the device id with '&',
     * so appid "a1" and device "d9" give "a1&nfc&d9".
     */
    override fun initReaderWithIp(
        context: Context,
        appid: String,
        ip: String,
        port: Int,
        initListener: InitListener
    ) {
        val deviceId: String = DevicesUtils.getDeviceId(context)
        var initStatus = StatusCode.ININ_FAILE
        if (TextUtils.isEmpty(deviceId)) {
            initStatus = StatusCode.ININ_FAILE
        } else {
            // The stored server address changes only when both values are given; an empty ip or
            // port 0 keeps the earlier settings.
            if (ip.isNotEmpty() && port != 0) {
                Constant.SOCKETIP = ip
                Constant.PORT = port
                SpManager.serviceIp = ip
                SpManager.servicePort = port
            }
            // Each successful init empties the stored token, whatever it held before.
            SpManager.token = ""
            Constant.SNH = "${appid}&nfc&${deviceId}"
            SpManager.SNH = Constant.SNH
            SpManager.appid = appid
            SpManager.deviceId = deviceId
            initStatus = StatusCode.ININ_OK

        }
        initListener.onResponse(initStatus.code)

    }

    /**
     * Runs one read per intent. NfcB is tested before IsoDep, so a tag that lists both takes the
     * NfcB loop. An IsoDep tag that no enabled reader claims is closed and then falls through to
     * the plain ID report at the end.
     */
    override fun startReadCardWithIntent(
        context: Context,
        intent: Intent,
        readCardListener: ReadCardListener
    ) {
        ReaderFacade.startReadCardWithIntent(context, intent, readCardListener)
        // If the intent carries no tag, techs is null and none of the branches below runs.
        val detectedTag: Tag? = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)
        val techs: Array<String>? = detectedTag?.techList
        // The tech list is serialized only for the log line; if serialization fails, an empty
        // string is logged instead.
        val techsJson: String = try {
            JsonUtils.gson.toJson(techs)
        } catch (e: Exception) {
            LogUtils.e("JsonUtils", "数据解析错误： ${e.message}")
            ""
        }
        LogUtils.i(
            tag,
            "NFC标签： ${techsJson}"
        )
        // NfcTransceiver's listener is shared and is replaced on every intent. Only messages
        // containing "tag was lost" or "is out of date" (matched case-insensitively) abort the
        // read; all other errors are just logged.
        NfcTransceiver.errorListener = object : NFCErrorListener {
            override fun onError(error: String) {
                LogUtils.e(tag, "NFC错误： ${error}")
                val lowMsg = error.lowercase(Locale.ROOT)
                if (lowMsg.contains("tag was lost") || lowMsg.contains("is out of date")) {
                    // Setting idle makes clearPendingMessages return before it schedules another
                    // attempt, and clearing readingSectors stops onSectorRead's loop before its
                    // next command.
                    idle = true
                    readingSectors = false
                    SdkMessageQueue.instance.clear()
                    notifyReadState(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
                    // cancel(true) interrupts the executor task if it is still running.
                    if (decodeFuture != null && !decodeFuture!!.isDone) {
                        decodeFuture?.cancel(true)
                    }
                }
            }
        }
        if (techs != null && techs.contains("android.nfc.tech.NfcB")) {
            // The listener and intent are kept in fields because the executor task reads the tag
            // back from this.intent.
            listener = readCardListener
            this.intent = intent
            LogUtils.isLogToFile(SpManager.isLogSaveFile, context)
            try {
                // idle must be false before clearPendingMessages(false) runs; otherwise it would
                // reset the queue and return without scheduling anything.
                idle = false
                readState = 0
                LogUtils.i(tag, "开启任务")
                if (!idle) {
                    pendingRequest = ""
                    // readStage counts the attempts made for this intent, so it restarts from zero
                    // here.
                    readStage = 0
                    dn = ""
                    uuid = ""
                    clearPendingMessages(false)
                }
            } catch (e: Exception) {
                // A failure while setting up ends the read with the UNKONW_ERROR text and its code
                // appended.
                SdkMessageQueue.instance.clear()
                notifyReadState(StatusCode.READCARD_FAILE.code, "${StatusCode.UNKONW_ERROR.msg}${StatusCode.UNKONW_ERROR.code}")
            }
        } else if (techs != null && techs.contains("android.nfc.tech.IsoDep")) {
            // Readers are tried in a fixed order: LCT, then passport, then the SIM select, then
            // bank. The first reader that returns true (or that matches) ends the method.
            val isoDep = IsoDep.get(detectedTag)
            var reloaded = false
            if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_LCT)) {
                reloaded = LctCardReader.readCard(isoDep, readCardListener)
            }
            if (!reloaded && Constant.hasEnableCardScanType(EnableCardScanType.CARD_SB)) {
                reloaded = PassportReader.readCard(isoDep, readCardListener)
            }
            if (reloaded) {
                return
            }
            var isCMCCSIM = false
            if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_CMCC_SIM)) {
                // The select answer is checked with CardReader.isSuccess. Any exception is
                // swallowed and leaves isCMCCSIM false, so the bank check runs next.
                val SELECT = BytesUtils.hexStringToBytes("00A4040010D15600010180000000000004B0015200")
                try {
                    if (!isoDep.isConnected) isoDep.connect()
                    val resp = isoDep.transceive(SELECT)
                    isCMCCSIM = CardReader.isSuccess(resp)
                } catch (_: Exception) {
                }
                if (isCMCCSIM) {
                    var cardInfo = ""
                    var seid = ""
                    try {
                        if (!isoDep.isConnected) isoDep.connect()
                        val cardData = CardReader.readAllData(isoDep)
                        val seidData = CardReader.readCardNumber(isoDep)
                        // An empty array leaves its JSON field as an empty string, so the result
                        // is always {"cardInfo":…, "seid":…}.
                        if (cardData.isNotEmpty()) cardInfo = BytesUtils.bytesToHexString(cardData)
                        if (seidData.isNotEmpty()) seid = BytesUtils.bytesToHexString(seidData)
                        val jsonObject = JSONObject()
                        jsonObject.put("cardInfo", cardInfo)
                        jsonObject.put("seid", seid)
                        readCardListener.onReadICCardSuccess(
                            jsonObject.toString(),
                            StatusCode.CARD_CMCC_SIM.code
                        )
                    } catch (e: Exception) {
                        e.message
                        readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, "读取失败")
                    } finally {
                        try {
                            isoDep.close()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    }
                    return
                }
            }
            if (Constant.hasEnableCardScanType(EnableCardScanType.CARD_BANK)) {
                val pbocUtil = PBOCUtil(isoDep)
                // A non-negative pbocAppSelect result counts as a bank card. The method returns at
                // once while the coroutine keeps using isoDep, so the coroutine closes it.
                if (pbocUtil.pbocAppSelect() >= 0) {
                    RxLifeScope().launch {
                        // Card I/O runs on Dispatchers.IO. The transaction detail is added to the
                        // certificate map under "transDetail" before the map is serialized.
                        val resultData: String = withContext(Dispatchers.IO) {
                            try {
                                val result = pbocUtil.pbocCertificateNum()
                                result["transDetail"] = pbocUtil.pbocGetTransDetail()
                                try {
                                    JsonUtils.gson.toJson(result)
                                } catch (e: Exception) {
                                    LogUtils.e("JsonUtils", "数据解析错误： ${e.message}")
                                    ""
                                }
                            } catch (e: Exception) {
                                LogUtils.e("readcard", "银行卡读取异常： ${e.message}")
                                ""
                            } finally {
                                runCatching { isoDep.close() }
                            }
                        }
                        // A read or serialization failure yields "", which is reported as a read
                        // failure.
                        // On success the state is sent first, then the data with the CARD_BANK
                        // code.
                        if (resultData.isNullOrBlank()) {
                            readCardListener.onReadCardState(
                                StatusCode.READCARD_FAILE.code,
                                StatusCode.READCARD_FAILE.msg
                            )
                        } else {
                            readCardListener.onReadCardState(
                                StatusCode.READCARD_SUCCESS.code,
                                StatusCode.READCARD_SUCCESS.msg
                            )
                            readCardListener.onReadICCardSuccess(
                                resultData,
                                StatusCode.CARD_BANK.code
                            )
                        }
                    }
                    return
                }
            }
            // Reached only when no enabled IsoDep reader matched. Execution continues to the check
            // below, because an IsoDep tag without NfcB passes it.
            isoDep.close()
        }

        if (techs != null && !techs.contains("android.nfc.tech.NfcB")) {
            // detectedTag is known to be non-null here, because techs was taken from it.
            val id = detectedTag!!.id
            if (techs.contains("android.nfc.tech.NfcA")) {
                val nfcA = NfcA.get(detectedTag)
                // The NfcA UUID reply is only logged; the report below uses the tag's own ID
                // bytes.
                val aData = NfcTransceiver.transceive(nfcA, NFcCmd.CMD_READ_UUID)
                LogUtils.i(tag, "A卡号： ${BytesUtils.bytesToHexString(aData)}")
            }
            // The state goes through the base's listener, which only the NfcB branch set so far.
            listener = readCardListener
            notifyReadState(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
            readCardListener.onReadICCardSuccess(
                BytesUtils.bytesToHexString(id),
                StatusCode.CARD_IC.code
            )
        }
    }

    override fun readCardStop() {

    }

    /**
     * Moves to the DN sector with CMD_SectorDN, then reads the DN. A null or all-zero DN, or a
     * failed sector command, falls through to clearPendingMessages(true), which retries with the
     * current state kept.
     */
    override fun onReadReady() {
        try {
            LogUtils.i(tag, "当前解码进度===========================dn===========================")
            val data = NfcTransceiver.transceiveChecked(NFcCmd.CMD_SectorDN)
            if (data != null) {
                val cmdData = NfcTransceiver.transceiveChecked(NFcCmd.CMD_READ_DN)
                if (cmdData == null) {
                    notifyReadState(StatusCode.READCARD_READING.code, "dn码失败，重试中")
                } else if (!BytesUtils.isByteArrayAllZero(cmdData)) {
                    val dnTemp: String = BytesUtils.bytesToHexString(cmdData)
                    // A DN different from the stored one means another card, so cached sector and
                    // finger data are dropped to keep data from two cards apart.
                    if (dnTemp != dn) {
                        sector3Data = null
                        sector4Data = null
                        sector5Data = null
                        fingerData = null
                    }
                    dn = dnTemp
                    LogUtils.i(tag, "dnData： $dn")
                    // The request built from the DN bytes is left in pendingRequest before
                    // processRemoteResult is called; the return skips the retry below.
                    pendingRequest =
                        ReadCardUtils.socketCmd(-1, cmdData)
                    processRemoteResult()
                    return
                } else {
                    notifyReadState(StatusCode.READCARD_READING.code, "dn码失败，重试中")
                }
            }
            clearPendingMessages(true)
        } catch (e: Exception) {
            LogUtils.e(tag, "服务器解码异常:1 ---> ${e.message}")
            notifyReadState(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            clearPendingMessages(true)
        }
    }

    /**
     * Sends the server's command to the card and, if the card answers, starts the sector reads. A
     * null repSocketData, or data shorter than 4 bytes, throws and is handled as a retry.
     */
    fun handleReadResult(repSocketData: RepSocketData?) {
        LogUtils.i(
            tag,
            "当前解码进度===========================3==========================="
        )
        try {
            // Removes the reply's framing: the first three bytes and the last one. For example, 20
            // bytes of data give a 16-byte command taken from indices 3 to 18.
            val socketCode = ByteArray(repSocketData?.data!!.size - 4)
            System.arraycopy(repSocketData.data, 3, socketCode, 0, socketCode.size)
            val boolean = NfcTransceiver.transceiveChecked(socketCode)
            if (boolean == null) {
                notifyReadState(
                    StatusCode.READCARD_READING.code,
                    "本地通信失败3,重试中${StatusCode.LOCAL_DATA_ERROR.code}"
                )
                clearPendingMessages(true)
                return
            }
            // readingSectors must be true before either sector routine runs, because onSectorRead
            // does nothing while it is false.
            readingSectors = true
            if (Constant.isOneReadAllCardData) {
                readAllSectors()
            } else {
                readSectorsSequentially()
            }
        } catch (e: Exception) {
            LogUtils.e(tag, "---------------------------服务器解码异常:3${e.message}")
            notifyReadState(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            clearPendingMessages(true)
        }
    }

    /**
     * Reads one sector stage with the command list CMD_READ_DATA[stage - 3], so stage 3 uses the
     * first list. Only stages 3 to 6 have a field for the result.
     */
    override fun onSectorRead(stage: Int) {
        LogUtils.i(tag, "nfcReadMsg")
        if (readingSectors) {
            var sectorData: ByteArray? = null
            val list = NFcCmd.CMD_READ_DATA[stage - 3]
            for (sub in list.indices) {
                // Checked before each command, so the error listener can stop the loop between
                // commands.
                if (!readingSectors) break
                val data = NfcTransceiver.transceiveChecked(list[sub])
                // Command 0 prepares the read and its reply is only checked for null. The reply to
                // command 1 starts the buffer, and each later reply is appended to it.
                if (sub != 0) {
                    if (data == null) {
                        sectorData = null
                        readingSectors = false
                        break
                    } else {
                        if (sub == 1) {
                            // 第六扇区全零时直接作为结果
                            if (stage == 6 && BytesUtils.isByteArrayAllZero(data)) {
                                sectorData = data
                                break
                            }
                            sectorData = data
                        } else {
                            // Joins the buffer with the new reply; for example, two 16-byte
                            // replies give 32 bytes.
                            sectorData = if (sectorData != null) {
                                ByteArray((sectorData + data).size).also {
                                    System.arraycopy(sectorData, 0, it, 0, sectorData.size)
                                    System.arraycopy(
                                        data,
                                        0,
                                        it,
                                        sectorData.size,
                                        data.size
                                    )
                                }
                            } else null
                        }
                    }
                } else {
                    if (data == null) {
                        sectorData = null
                        readingSectors = false
                        break
                    }
                }
            }

            // The result is stored even when it is null, so a failed read also clears what that
            // field held before.
            when (stage) {
                3 -> {
                    sector3Data = sectorData
                }

                4 -> {
                    sector4Data = sectorData
                }

                5 -> {
                    sector5Data = sectorData
                }

                6 -> {
                    fingerData = sectorData
                }
            }

            // A null result means a command failed, so the attempt is retried through
            // clearPendingMessages(true).
            if (sectorData == null) {
                notifyReadState(
                    StatusCode.READCARD_READING.code,
                    "本地通讯失败,重试中${StatusCode.LOCAL_DATA_ERROR.code}"
                )
                clearPendingMessages(true)
            }
        }
    }

    /**
     * Handles the first server reply. The framed command is sent to the card to get uid, then the
     * internal-authentication command runs. Two zero bytes, uid and the first 8 auth bytes are
     * sent on, so an 8-byte uid gives an 18-byte payload.
     */
    override fun onSocketDataReceived(repSocketData: RepSocketData?) {
        LogUtils.i(
            tag,
            "当前解码进度===========================2==========================="
        )
        try {
            val socketCode = ByteArray(repSocketData?.data!!.size - 4)
            System.arraycopy(repSocketData.data, 3, socketCode, 0, socketCode.size)
            val uid = NfcTransceiver.transceiveChecked(socketCode)
            if (uid == null) {
                notifyReadState(StatusCode.READCARD_READING.code, "本地通信失败1,重试中${StatusCode.LOCAL_DATA_ERROR.code}")
                clearPendingMessages(true)
                return
            }
            val boolean = NfcTransceiver.transceiveChecked(NFcCmd.CMD_InternalAuthentic)
            if (boolean == null) {
                notifyReadState(StatusCode.READCARD_READING.code, "本地通信失败2,重试中${StatusCode.LOCAL_DATA_ERROR.code}")
                clearPendingMessages(true)
                return
            }
            val request =
                ReadCardUtils.socketCmd(1, byteArrayOf(0x00, 0x00) + uid + boolean.copyOfRange(0, 8))
            SdkMessageQueue.instance.enqueue(
                request!!
            )
            // Waits for the queued reply keyed "BBB2". A null reply shows a retry notice and
            // retries at the end of the method.
            val jsonStr: RepSocketData? = SdkMessageQueue.instance.awaitRemoteResult("BBB2")
            if (null == jsonStr) {
                notifyReadState(StatusCode.READCARD_READING.code, "服务器解码失败2，重试中")
            } else {
                if (jsonStr.success) {
                    handleReadResult(jsonStr)
                    return
                } else if (isTokenExpired(jsonStr.msg) || isBusy(jsonStr.msg) || isOutTime(jsonStr.msg)) {
                    clearPendingMessages(true)
                    return
                } else {
                    SdkMessageQueue.instance.clear()
                    notifyReadState(
                        StatusCode.READCARD_FAILE.code,
                        "读卡失败，${jsonStr.msg}"
                    )
                    return
                }
            }
            clearPendingMessages(true)
        } catch (e: Exception) {
            LogUtils.e(tag, "---------------------------服务器解码异常:2${e.message}")
            notifyReadState(StatusCode.READCARD_READING.code, "服务器 解码异常，重试中")
            clearPendingMessages(true)
        }
    }

    /**
     * Starts or restarts an attempt. With isErr false it begins a fresh card search; with isErr
     * true it keeps dn, uuid and sector data so the next attempt can use them. Any running task is
     * cancelled and the queue reset first, and an idle reader stops here.
     */
    override fun clearPendingMessages(isErr: Boolean) {
        if (decodeFuture != null && !decodeFuture!!.isDone) {
            decodeFuture?.cancel(true)
        }
        SdkMessageQueue.instance.clear()
        if (idle) {
            return
        }
        if (!isErr) {
            dn = ""
            startTime = SystemClock.elapsedRealtime()
        }
        // The attempt runs on the executor, and its Future is kept in decodeFuture so a later call
        // or the error listener can cancel it.
        decodeFuture = executor.submit(Runnable {
            try {
                if (!isErr) {
                    sector3Data = null
                    sector4Data = null
                    sector5Data = null
                    fingerData = null
                    notifyReadState(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
                    try {
                        // The previous NfcB handle is closed, ignoring errors, before a new one is
                        // taken from the tag. The new handle is stored in NfcTransceiver.nfcB
                        // before the UUID command is sent.
                        NfcTransceiver.nfcB?.close()
                    } catch (_: Exception) {
                    }
                    val card = NfcTransceiver
                    val detectedTag: Tag? = intent?.getParcelableExtra(NfcAdapter.EXTRA_TAG)
                    val uid = if (detectedTag == null) {
                        LogUtils.i(
                            "NfcManager",
                            "writeFirstMsg tag == null"
                        )
                        null
                    } else {
                        NfcTransceiver.nfcB = NfcB.get(detectedTag)
                        card.transceiveChecked(NFcCmd.CMD_READ_UUID)
                    }
                    // A missing tag or no UUID reply ends the read with READ_UID_FAILE; there is
                    // no retry here.
                    if (uid == null) {
                        notifyReadState(
                            StatusCode.FIND_CARD_FAIL.code,
                            StatusCode.FIND_CARD_FAIL.msg
                        )
                        SdkMessageQueue.instance.clear()
                        notifyReadState(
                            StatusCode.READCARD_FAILE.code,
                            "${StatusCode.READ_UID_FAILE.msg}${StatusCode.READ_UID_FAILE.code}"
                        )
                        return@Runnable
                    }
                    notifyReadState(
                        StatusCode.FIND_CARD_SUCCESS.code,
                        StatusCode.FIND_CARD_SUCCESS.msg
                    )
                    uuid = BytesUtils.bytesToHexString(uid)
                    LogUtils.i(tag, "uuidData： $uuid")
                    notifyReadState(StatusCode.READCARD_START.code, "读卡中...")
                }
                // Cache hit: when local caching is on and the cached card's uuid matches, the
                // elapsed time since startTime is recorded, success is reported and message 1001
                // is posted. idle is set so no further attempt is scheduled.
                if (Constant.isOpenLocalCache && idCardData?.uuid == uuid) {
                    idCardData?.distime = (SystemClock.elapsedRealtime() - startTime)
                    notifyReadState(
                        StatusCode.READCARD_SUCCESS.code,
                        StatusCode.READCARD_SUCCESS.msg
                    )
                    handler.sendEmptyMessage(1001)
                    idle = true
                    return@Runnable
                }
                idCardData = null
                // readStage goes 0→1 on the first attempt and up to 4 over three retries. The
                // fifth call sees 4 and ends the read, so each intent gets at most four
                // registrations.
                if (readStage > 3) {
                    LogUtils.e(tag, "任务失败")
                    SdkMessageQueue.instance.clear()
                    notifyReadState(
                        StatusCode.READCARD_FAILE.code,
                        StatusCode.READCARD_FAILE.msg
                    )
                } else {
                    readStage++
                    LogUtils.i(tag, "socket开启")
                    // Registers this reader, as a SocketDataListener, with SdkMessageQueue.
                    SdkMessageQueue.instance.register(this)
                }
            } catch (e: Exception) {
                // An exception inside the task reports failure and does not schedule another
                // attempt.
                notifyReadState(StatusCode.READCARD_FAILE.code, "未知异常${e.message}")
                LogUtils.e(tag, "未知异常${e.message}")
            }
        })
    }
}
