/*
 * Drives an ID-card reader over a serial port: initReader opens the port through a CardChannel and
 * probes the reader's status, and startCardDetect starts a polling loop on one background thread.
 * Each poll sends a find-card command up to five times, and on a hit it checks, selects and reads
 * the card, then parses the result. Results reach the listener only through a main-looper Handler,
 * keyed by message codes. The same Handler reschedules the next poll one second later, until
 * readCardStop sets stopped or the port closes.
 */
package card.reader.samserial

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.card.reader.CardReader
import app.card.reader.CardReader.ReaderFacade
import app.readcard.session.CardChannel
import com.vallerex.bean.IdCardData
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.utils.DevicesUtils
import com.vallerex.utils.LogUtils
import com.vallerex.utils.ReadCardUtils
import com.vallerex.utils.TurnsUtils
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.Future
import reader.sam.ApduCommand

class SamSerialCardReader : CardReader {

    init {
        // Setting the global read type at construction marks the serial-port SAM path as active
        // for any code that reads Constant.
        Constant.READCARD_TYPE = ReadCardType.SAM_SERIALPORT
    }

    private val transceiver = CardChannel()
    /**
     * A single thread means polls run one after another, never side by side.
     */
    private val executor = Executors.newSingleThreadExecutor()

    @Volatile
    private var pollFuture: Future<*>? = null

    @Volatile
    private var lastFindTime: Long = 0

    /**
     * The worker thread fills this in findAndReadCard, and the handler reads it when it gets
     * message 1002.
     */
    private var idCardData: IdCardData? = null
    private var listener: ReadCardListener? = null
    /**
     * readCardStop sets this; the start of startPolling and its finally block both check it before
     * polling again.
     */
    private var stopped = false

    // 1001: poll again, 1002: ID card read, 1003: IC card number, 1005: status change
    private val handler = Handler(Looper.getMainLooper()) { msg ->
        when (msg.what) {
            1002 -> {
                // If idCardData is null, a 1002 message does nothing.
                idCardData?.let {
                    listener?.onReadIDCardSuccess(it)
                    LogUtils.i(
                        "STEPTIME",
                        "${TurnsUtils.getIDCardShort(it.id)} ， 头像bitmap是否正常：${it.bitmap != null}, 指纹数据长度：${it.fingerPrint.size}${it.distime}"
                    )
                    ReadCardUtils.idCardPhoto(it, listener)
                }
            }
            1003 -> {
                val icNumber = msg.data.getString("icNumber")
                listener?.onReadICCardSuccess(icNumber, StatusCode.CARD_IC.code)
            }
            1005 -> {
                val code = msg.data.getInt("code")
                val str = msg.data.getString("str")
                // Messages come from notifyStatus; a missing str reaches the listener as an empty
                // string.
                listener?.onReadCardState(code, str ?: "")
            }
            // Each poll reschedules itself here, and startPolling hands the work back to the
            // executor.
            1001 -> startPolling()
        }
        true
    }

    override fun initReader(context: Context, appid: String, device: File, baudrate: Int, ip: String, port: Int, initListener: InitListener) {
        // The facade is called before the device check, so it runs even when the serial device is
        // missing.
        ReaderFacade.initReader(context, appid, device, ip, initListener)

        if (!device.exists()) {
            initListener.onResponse(StatusCode.ININ_FAILE.code)
            return
        }

        // Server settings are stored only when both are given; otherwise the saved values stay as
        // they were.
        if (ip.isNotEmpty() && port != 0) {
            Constant.SOCKETIP = ip
            Constant.PORT = port
            SpManager.serviceIp = ip
            SpManager.servicePort = port
        }

        Constant.SNH = appid

        SpManager.deviceId = DevicesUtils.getDeviceId(context)
        SpManager.token = ""
        SpManager.appid = appid

        // CardChannel takes the baud rate as text.
        val ok = transceiver.open(device.absolutePath, baudrate.toString())
        if (ok) {
            var msg = StatusCode.ININ_OK.msg

            // A null reply does not fail init: the OK code is still reported, just without the hex
            // suffix.
            val statusResp = transceiver.transmit(ApduCommand.GET_READER_STATUS, 300)

            // A short status answer skips the SAM setup, as on the USB reader.
            if (statusResp != null && statusResp.size > 12 && statusResp[9] == 0x90.toByte() && statusResp[10] == 0x05.toByte() && statusResp[11] == 0x00.toByte()) {
                // Byte 12 selects the setup: 0x21 sends the SAM code after the 12 FD prefix, but
                // only if a code is configured. The reply is not checked.
                if (statusResp[12] == 0x21.toByte() && Constant.samCode.isNotEmpty()) {
                    val matchCommand = byteArrayOf(0x12, 0xFD.toByte()) + Constant.samCode
                    transceiver.transmit(ApduCommand.wrap(matchCommand), 300)
                }
                if (statusResp[12] == 0x10.toByte()) {
                    // For 0x10 an empty wrapped command is sent, and its reply is also ignored.
                    val testCommand = ApduCommand.wrap(byteArrayOf())
                    transceiver.transmit(testCommand, 300)
                }
            }

            statusResp?.let {
                msg += ApduCommand.toHex(it)
            }
            initListener.onResponse(StatusCode.ININ_OK.code, msg)
        } else {
            initListener.onResponse(StatusCode.ININ_FAILE.code)
        }
    }

    override fun initReaderWithIp(context: Context, appid: String, ip: String, port: Int, initListener: InitListener) {
        ReaderFacade.initReaderWithIp(context, appid, ip, initListener)
    }

    /**
     * This reader always reports not ready.
     */
    override fun isReaderReady(): Boolean = false

    override fun closeReader() {}
    override fun resetReader() {}
    override fun stopReader() {}

    override fun startCardDetect(context: Context, readCardListener: ReadCardListener) {
        ReaderFacade.startCardRead(context, readCardListener)
        this.listener = readCardListener
        // Clearing stopped is needed because an earlier readCardStop would otherwise make
        // startPolling return at once.
        stopped = false
        startPolling()
    }

    override fun startCardRead(context: Context, readCardListener: ReadCardListener) {
        ReaderFacade.startCardDetect(context, readCardListener)
    }

    override fun readCardStop() {
        listener = null
        stopped = true
        // Removing all messages also drops a pending 1001, so the main thread schedules no new
        // poll. A poll already running can still post status, but with listener null nothing is
        // delivered.
        handler.removeCallbacksAndMessages(null)
    }

    override fun disableReader() {}

    override fun checkFP(data: Byte, time: Long) {}

    override fun getBLEVoltage(callBack: (String) -> Unit) {}
    override fun changeBleName(name: String, callBack: (Boolean, String) -> Unit) {}
    override fun closeOrOpenAutoFindCard(enable: Boolean) {}

    override fun sendAPDUWithReturn(apdu: ByteArray, timeOut: Int): ByteArray? = null
    override fun sendApduAsync(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {}
    override fun sendApduWithIntent(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {}
    override fun sendApduRaw(byteArray: ByteArray, readCardListener: ReadCardListener, intent: Intent?) {}

	override fun startReadPassport(context: Context, intent: Intent, documentNumberStr: String, dateOfBirthStr: String, dateOfExpiryStr: String, readCardListener: ReadCardListener) {
	    ReaderFacade.startReadPassport(context, intent, documentNumberStr, dateOfBirthStr, dateOfExpiryStr, readCardListener)
	}

	override fun startReadCardWithIntent(context: Context, intent: Intent, readCardListener: ReadCardListener) {
	    ReaderFacade.startReadCardWithIntent(context, intent, readCardListener)
	}

    private fun startPolling() {
        if (stopped || !transceiver.port.isOpen()) return
        if (pollFuture != null && !pollFuture!!.isDone) return

        pollFuture = executor.submit {
            var found = false
            var rounds = 0
            try {
                // Up to five attempts to find a card
                while (true) {
                    rounds++
                    val resp = transceiver.transmit(ApduCommand.FIND_CARD, 50)
                    Thread.sleep(50)
                    found = (resp != null && resp[9] == 0x9F.toByte())

                    // Byte 9 equal to 0x9F counts as a card present.
                    if (found || rounds >= 5) break
                }

                if (found) {
                    notifyStatus(StatusCode.FIND_CARD_START.code, StatusCode.FIND_CARD_START.msg)
                    findAndReadCard()
                } else {
                    // After five misses, READ_CARD is sent without waiting for a reply.
                    transceiver.port.send(ApduCommand.READ_CARD)
                }
            } catch (e: Exception) {
                // Any exception in the poll reaches the listener as a read failure, and the
                // finally block still schedules the next poll.
                notifyStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
            } finally {
                if (transceiver.port.isOpen() && !stopped) {
                    // Removing a queued 1001 first keeps at most one pending restart.
                    handler.removeMessages(1001)
                    handler.sendEmptyMessageDelayed(1001, 1000)
                }
            }
        }
    }

    /**
     * Runs check, select and read in turn; each step needs its status at byte 9. A failed check or
     * select ends quietly with no status posted.
     */
    private fun findAndReadCard() {
        val check = transceiver.transmit(ApduCommand.CHECK_CARD, 100)

        if (check != null && check.size >= 10 && check[9] == 0x9F.toByte()) {
            val select = transceiver.transmit(ApduCommand.SELECT_CARD, 100)

            if (select != null && select.size >= 10 && select[9] == 0x90.toByte()) {
                // The time of a successful select goes to parseIdCard together with the raw data.
                lastFindTime = SystemClock.elapsedRealtime()

                notifyStatus(StatusCode.FIND_CARD_SUCCESS.code, StatusCode.FIND_CARD_SUCCESS.msg)

                // Any decode type whose name contains "Finger" asks for the variant that includes
                // fingerprint data.
                val cmd = if (Constant.decodeImageType.codeTypeName.contains("Finger"))
                    ApduCommand.READ_CARD_FINGER
                else
                    ApduCommand.READ_CARD

                // The full card read gets a 2000 ms timeout, much longer than the 100 ms for check
                // and select.
                val raw = transceiver.transmitForData(cmd, 2000)

                if (raw != null && raw.size >= 10 && raw[9] == 0x90.toByte()) {
                    idCardData = ApduCommand.parseIdCard(raw, lastFindTime)

                    if (idCardData != null) {
                        notifyStatus(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
                        handler.sendEmptyMessage(1002)
                    } else {
                        // The suffix tells failures apart: "04" means the reply was good but
                        // parsing gave null, and "03" means the read reply failed its status
                        // check.
                        notifyStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg + "04")
                    }
                } else {
                    notifyStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg + "03")
                }
            }
        }
    }

    /**
     * This is safe to call from the worker thread, because code and text travel in a Bundle to the
     * main-looper handler as message 1005.
     */
    private fun notifyStatus(code: Int, str: String) {
        LogUtils.i("readcard", str)
        val msg = handler.obtainMessage()
        msg.what = 1005
        val bundle = Bundle()
        bundle.putInt("code", code)
        bundle.putString("str", str)
        msg.data = bundle
        handler.sendMessage(msg)
    }

    override fun readCardReleaseDestory() {
        Constant.OPEN_SERIALPORT = false
        // shutdown lets a poll that is already running finish. After the port closes, the isOpen
        // checks in startPolling and its finally block stop any further polls.
        executor.shutdown()
        try {
            if (transceiver.port.isOpen()) {
                transceiver.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
