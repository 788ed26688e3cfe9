/*
 * Drives a USB SAM reader on top of BaseCardReader. Constructing it sets the global read-card
 * type, which checkFP copies into each result. Setup delegates to SamUsbDevice and appends the SAM
 * ID on success. Card and passport reads both store the listener, clear stopped, set pbocEnabled
 * and then call pollCard. Fingerprint checks run in an RxLifeScope and answer only through
 * listener.onCheckFP.
 */
package app.card.sam

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import app.card.reader.CardReader.ReaderFacade
import card.reader.sam.BaseCardReader
import reader.sam.ApduCommand
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.extentions.RxLifeScope
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.sam.usb.SamUsbDevice

class Sam202UsbCardReader : BaseCardReader() {
    init {
        // This is process-wide, so the most recently constructed reader decides the type code that
        // checkFP attaches to its results.
        Constant.READCARD_TYPE = ReadCardType.SAM_202_USB
    }

    /**
     * 比对指位
     */
    override fun checkFP(fp: Byte, outTime: Long) {
        // An unsupported device fails the check at once, before any fingerprint command is
        // encoded.
        if (!isInnerCheckSupported) {
            this@Sam202UsbCardReader.listener?.onCheckFP(
                false, "当前设备不支持内部核验", ByteArray(0)
            )
            return
        }
        var data = ApduCommand.fingerprint.encode(fp)
        if (data.isNotEmpty()) {
            // Taken before launch, so the time passed to parseCheckFP covers scheduling as well as
            // precheckFinger.
            val time = SystemClock.elapsedRealtime()
            RxLifeScope().launch({
                var result = precheckFinger(fp, outTime)

                // The non-null assertion throws if precheckFinger returned null; the type code is
                // stored as a single byte.
                result!!.extraData = byteArrayOf(Constant.READCARD_TYPE.codeType.toByte())

                val parseResult = parseCheckFP(result, SystemClock.elapsedRealtime() - time)
                this@Sam202UsbCardReader.listener?.onCheckFP(
                    parseResult.success, parseResult.msg, parseResult.data
                )
            }, {
                // Any throwable from the first block becomes a failed check that carries its
                // message.
                this@Sam202UsbCardReader.listener?.onCheckFP(
                    false, "核验异常，${it.message}", ByteArray(0)
                )
            }, {
                this@Sam202UsbCardReader.listener?.onReadCardState(
                    StatusCode.CHECK_FP_START.code, data
                )
            }, {})
        } else {
            // An empty encoding rejects fp without touching the device.
            this@Sam202UsbCardReader.listener?.onCheckFP(
                false, "核验失败，指位信息不符合", ByteArray(0)
            )
        }
    }

    override fun startCardDetect(context: Context, readCardListener: ReadCardListener) {
        ReaderFacade.startCardRead(context, readCardListener)
        this.listener = readCardListener
        stopped = false
        pbocEnabled = false
        pollCard()
    }

    override fun startReadPassport(
        context: Context,
        intent: Intent,
        documentNumberStr: String,
        dateOfBirthStr: String,
        dateOfExpiryStr: String,
        readCardListener: ReadCardListener
    ) {
        super.startReadPassport(
            context, intent, documentNumberStr, dateOfBirthStr, dateOfExpiryStr, readCardListener
        )
        this.listener = readCardListener
        documentNumber = documentNumberStr
        dateOfBirth = dateOfBirthStr
        dateOfExpiry = dateOfExpiryStr
        stopped = false
        // Only the passport path sets pbocEnabled; the document number and dates are stored before
        // pollCard starts.
        pbocEnabled = true
        pollCard()
    }

    override fun initReaderWithIp(
        context: Context,
        appid: String,
        ip: String,
        port: Int,
        initListener: InitListener
    ) {
        SamUsbDevice.init.initDevice(context, object : InitListener {
            override fun onResponse(resultCode: Int, message: String) {
                var responseMessage = message
                if (resultCode == StatusCode.ININ_OK.code) {
                    // Only ININ_OK gets the SAM ID appended; other codes pass the device message
                    // through unchanged.
                    responseMessage += " Sam ID编号:${readSamInfo()}"
                }
                initListener.onResponse(resultCode, responseMessage)
            }
        })
    }
}
