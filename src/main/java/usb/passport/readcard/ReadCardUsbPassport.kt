/*
 * Reads passports through a USB HID reader. readCardByMrz stores the MRZ keys and the listener,
 * then calls startReading, which may toggle the card-move mode before startCardSearch submits a
 * background task. That task starts auto-scan on the device, waits for its acknowledgement and
 * polls until a card answers. It then filters repeated cards and queues this object on
 * SdkMessageQueue. startReadTask runs decodePassport with this object as the transceiver, so each
 * APDU goes out and comes back over USB. Stop and destroy cancel the pending task, and state such
 * as readStopped, readState and readTask is shared with the worker thread.
 */
package usb.passport.readcard

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.constants.LocalCmd
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.usb.UsbHidDevice
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import app.sdk.reader.base.BasePassportReader
import draraTra.draraTra.readcard.SdkMessageQueue

class ReadCardUsbPassport : BasePassportReader(), BasePassportReader.ApduTransceiver {
    @Volatile
    var lastCardId = ""
    /**
     * Time the last card was accepted. Together with lastCardId it drops the same card when it is
     * seen again within 2000 ms.
     */
    @Volatile
    var lastCardTime : Long = SystemClock.elapsedRealtime()
    /**
     * Holds the move mode last sent to the device and starts true. A command goes out only when
     * Constant.isNeedMoveCard differs, so a first start with false sends the close command and a
     * first start with true sends nothing.
     */
    @Volatile
    var lastNeedMoveCard = true
    val logTag2 = "ReadCardUSBPassport"

    /**
     * Every construction overwrites the global read type, so other code sees USB passport mode.
     */
    init {
        Constant.READCARD_TYPE = ReadCardType.USB_PASSPORT
    }

    fun startReading() {
        try {
            readStopped = false
            LogUtils.i(logTag2, "开启任务")
            if (readStopped) {
                return
            }
            // readState serves as the retry counter for the USB handshakes below.
            readState = 0
            if (lastNeedMoveCard != Constant.isNeedMoveCard) {
                lastNeedMoveCard = Constant.isNeedMoveCard
                sendMoveCardCommand(Constant.isNeedMoveCard)
            }
            startCardSearch()
        } catch (e: Exception) {
            // Emptying the queue keeps a reader that was queued earlier from being picked up after
            // a failure.
            SdkMessageQueue.instance.clear()
            sendStatus(StatusCode.READCARD_FAILE.code, StatusCode.UNKONW_ERROR.msg + StatusCode.UNKONW_ERROR.code)
        }
    }

    override fun isFinished(): Boolean {
        return readStopped
    }

    fun startCardSearch() {
        SdkMessageQueue.instance.clear()
        // Cancelling any unfinished task first means only one search loop talks to the device at a
        // time.
        if (null != readTask && !readTask!!.isDone) {
            readTask!!.cancel(true)
        }

        if (!Constant.OPEN_USB) {
            sendStatus(StatusCode.READCARD_FAILE.code, "USB异常，请检查设备" + StatusCode.USB_NOINTERFACE_CODE.code)
            return
        }
        // When the local cache is on and the cached passportData matches all three MRZ fields,
        // success is reported at once without touching the card.
        startTime = SystemClock.elapsedRealtime()
        //本地缓存
        if (Constant.isOpenLocalCache
            && passportData?.getDocumentNumber() == getDocumentNumber()
            && passportData?.getDateOfBirth() == getDateOfBirth()
            && passportData?.getDateOfExpiry() == getDateOfExpiry()
        ) {
            // The duration is measured from the startTime just set, so a cache hit reports nearly
            // zero.
            passportData?.duration = SystemClock.elapsedRealtime() - startTime
            sendStatus(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
            mainHandler.sendEmptyMessage(1001)
            readStopped = true
            return
        }
        // Dropping the old result forces a fresh read whenever the cache does not match.
        passportData = null
        readTask = executor.submit(object : Runnable {
            override fun run() {
                if (readStopped) {
                    return
                }
                try {
                    UsbHidDevice.getInstance().usbReadOtherMsg()
                    //发送找卡指令
                    LogUtils.i("readcard", "发送寻卡指令")
                    sendStatus(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
                    var readMsg = UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.CMD_OpenAutoScan)
                    // On a null reply the scan command is retried while readState runs 0 to 3,
                    // giving five writes in total before both failure statuses are sent.
                    while (readMsg == null) {
                        if (readState > 3) {
                            sendStatus(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                            sendStatus(StatusCode.READCARD_FAILE.code, "读卡失败1，" + StatusCode.USB_SYSYTEMREEOE_CODE.code)
                            return
                        }
                        readState++
                        readMsg = UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.CMD_OpenAutoScan)
                    }
                    readState = 0

                    // The acknowledgement is polled the same way, with 100 ms pauses, so the task
                    // gives up after about 400 ms of waiting.
                    var flag = UsbHidDevice.getInstance().usbReadFirstMsg(64)
                    while (flag == null) {
                        if (readState > 3) {
                            sendStatus(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                            sendStatus(StatusCode.READCARD_FAILE.code, "读卡失败2，" + StatusCode.USB_SYSYTEMREEOE_CODE.code)
                            return
                        }
                        SystemClock.sleep(100)
                        readState++
                        flag = UsbHidDevice.getInstance().usbReadFirstMsg(64)
                    }
                    readState = 0
                    // If the first two bytes are not the auto-scan OK reply, the whole sequence
                    // restarts through startReading. That call cancels this running task and
                    // submits a new one.
                    if (flag[0] != LocalCmd.CMD_AutoScan_OK[0] || flag[1] != LocalCmd.CMD_AutoScan_OK[1]) {
                        startReading()
                        return
                    }
                    LogUtils.i("readcard", "寻卡中")
                    var data = UsbHidDevice.getInstance().usbReadFindCardMsg(64)
                    // There is no retry limit here. The loop polls every 50 ms until a card
                    // answers, reading is stopped, OPEN_USB is cleared, or a new search cancels
                    // this task (the interrupted sleep ends it).
                    while (data == null) {
                        if (readStopped) {
                            return
                        }
                        if (!Constant.OPEN_USB) {
                            sendStatus(StatusCode.FIND_CARD_FAIL.code, StatusCode.FIND_CARD_FAIL.msg)
                            return
                        }
                        Thread.sleep(50)
                        data = UsbHidDevice.getInstance().usbReadFindCardMsg(64)
                    }
                    Constant.count = 0
                    if (readStopped) {
                        return
                    }
                    val cardId = BytesUtils.bytesToHexString(data)
                    // When repeats are not wanted, the same id within 2000 ms makes the task sleep
                    // 3000 ms without reporting, then search again.
                    if (!Constant.resultRepeatIdCard && lastCardId == cardId && SystemClock.elapsedRealtime() - lastCardTime < 2000) {
                        LogUtils.i("readcard", "重复的卡片")
                        Thread.sleep(3000)
                        if (!readStopped) {
                            startCardSearch()
                        }
                        return
                    }
                    lastCardId = cardId
                    lastCardTime = SystemClock.elapsedRealtime()
                    LogUtils.i("readcard", "寻卡成功：$lastCardId")
                    sendStatus(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)
                    // Queuing this object hands the detected card on for decoding.
                    SdkMessageQueue.instance.register(this@ReadCardUsbPassport)
                } catch (e: InterruptedException) {
                    // Cancelled by a stop or by a new search, which goes on by itself.
                } catch (e: Exception) {
                    sendStatus(StatusCode.READCARD_FAILE.code, "未知异常" + e.message)
                    // Setting this makes isFinished return true after an unexpected error.
                    readStopped = true
                }
            }
        })
    }

    /**
     * Clearing OPEN_USB also makes a running search loop exit at its OPEN_USB check.
     */
    override fun readCardReleaseDestory() {
        passportData = null
        readListener = null
        Constant.OPEN_USB = false
        UsbHidDevice.getInstance().restartUsb()
        UsbHidDevice.getInstance().closeUsb()
        if (null != readTask && !readTask!!
                .isDone
        ) {
            readTask!!.cancel(true)
        }
    }

    override fun readCardStop() {
        super.readCardStop()
        // Removes every pending main-thread message, including the 1001 posted on a cache hit.
        mainHandler.removeCallbacksAndMessages(null)
        readListener = null
        LogUtils.i(logTag2, "读卡关闭")
        if (null != readTask && !readTask!!.isDone) {
            readTask!!.cancel(true)
        }
    }

    override fun initReaderWithIp(context: Context, appid: String, ip: String, port: Int, initListener: InitListener) {
        // The server address is stored only when both ip and port are given. Otherwise the earlier
        // values stay.
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }
        val mContext = context.applicationContext
        Constant.SNH = appid
        val deviceId = DevicesUtils.getDeviceId(context)
        SpManager.deviceId = deviceId
        SpManager.appid = appid
        // Device setup and its result are left to UsbHidDevice, which reports back through
        // initListener.
        UsbHidDevice.getInstance().initDevice(context, appid, initListener)
    }

    override fun startReadPassport(
        context: Context, intent: Intent, documentNumberStr: String, dateOfBirthStr: String, dateOfExpiryStr: String, readCardListener: ReadCardListener
    ) {
        // The base class call runs before the MRZ fields are set here, and those fields are what
        // the cache check compares.
        super.startReadPassport(context, intent, documentNumberStr, dateOfBirthStr, dateOfExpiryStr, readCardListener)
        try {
            val mContext: Context = context.applicationContext
            setDocumentNumber(documentNumberStr)
            setDateOfBirth(dateOfBirthStr)
            setDateOfExpiry(dateOfExpiryStr)
            readListener = readCardListener
            startReading()
        } catch (e: Exception) {
            readCardListener.onReadCardState(StatusCode.READCARD_FAILE.code, e.message)
        }
    }

    override fun startReadTask() {
        decodePassport(this)
    }

    /**
     * Sends the move or close-move command with its full length, then reads the device's reply.
     */
    fun sendMoveCardCommand(needMove: Boolean) {
        if (needMove) {
            UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.CMD_MOVEN_CARD, LocalCmd.CMD_MOVEN_CARD.size)
        } else {
            UsbHidDevice.getInstance().usbWriteMsg(LocalCmd.CMD_Close_MOVEN_CARD, LocalCmd.CMD_Close_MOVEN_CARD.size)
        }
        UsbHidDevice.getInstance().usbReadOtherMsg()
    }

    /**
     * Each APDU is written and its response read back synchronously, one exchange per call from
     * decodePassport.
     */
    override fun transceive(byteArray: ByteArray, maxLength: Int): ByteArray? {
            UsbHidDevice.getInstance().sendAPDU(byteArray)
            // only the second parameter is passed, the others keep their defaults
            return UsbHidDevice.getInstance().readAPDUData(showLog = false)
    }

}
