package card.reader.sam

import android.content.Context
import android.os.SystemClock
import app.card.reader.ReaderHolder
import com.vallerex.bean.EPassportData
import com.vallerex.enums.StatusCode
import com.vallerex.epassport.EPassportUtil
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.sam.usb.SamUsbDevice
import com.vallerex.utils.BytesUtils
import app.reader.usb.apdu.ChangePasswordFlow
import app.reader.usb.apdu.M1Access
import app.reader.usb.apdu.ReadSocketFlow
import app.reader.usb.apdu.WriteCardFlow
import reader.sam.ApduCommand

/** The app's context, as the reader was made with it. */
object AppContextHolder {
    val context: Context
        get() = ReaderHolder.contextWeakReference.get()!!
}

/** A passport read on the SAM reader: the passport goes to its listener (message 1002). */
class PassportReadCallback(private val reader: BaseCardReader) : EPassportUtil.ReadCallback {
    override fun onSuccess(data: EPassportData) {
        data.duration = SystemClock.elapsedRealtime() - reader.startTime
        reader.passportData = data
        reader.reportStatus(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
        reader.mainHandler.sendEmptyMessage(1002)
    }

    override fun onFailure(msg: String) {
        reader.reportStatus(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg + "，" + msg)
    }
}

/** An M1 card found (kind 4, the UID's length, the UID): its UID goes to the listener as an M1 card. */
class CardPostRunnable(private val reader: BaseCardReader, private val data: ByteArray) : Runnable {
    override fun run() {
        reader.cardType = StatusCode.CARD_M1.code
        reader.lastIcNumber = BytesUtils.bytesToHexString(data.copyOfRange(2, 2 + (data[1].toInt() and 0xFF)))
        reader.listener?.onReadICCardSuccess(reader.lastIcNumber, reader.cardType)
    }
}

/** The module's answer to a finger check; extraData goes back with the result. */
class FingerCheck(val reply: ByteArray) {
    var extraData = ByteArray(0)
}

class FingerCheckResult(val success: Boolean, val msg: String, val data: ByteArray)

/** The SAM reader's M1 access: the module checks the key (authM1Card); blocks are read (30) and written (A0) through its pass-through. */
private class SamM1Access(private val reader: BaseCardReader) : M1Access {
    override fun authenticateM1Key(keyArray: ByteArray) = reader.authM1Card(keyArray)

    override fun readM1Block(block: Int) = passThrough(byteArrayOf(0x30, block.toByte())).copyOf(16)

    override fun writeM1Block(block: Int, data: ByteArray) {
        passThrough(byteArrayOf(0xA0.toByte(), block.toByte()) + data)
    }

    override fun notifyReadState(state: Int, msg: String) = reader.reportStatus(state, msg)

    private fun passThrough(cmd: ByteArray): ByteArray {
        val frame = SamUsbDevice.getInit().sendAndReadSAM(ApduCommand.wrap(ApduCommand.APDU_PASS_THROUGH + cmd), 64, 500)
        if (!ApduCommand.isResponseOk(frame) || frame[9] != 0x90.toByte()) throw IllegalStateException("块${cmd[1]}操作失败")
        return frame.copyOfRange(10, frame.size - 1)
    }
}

/** Writes the 48 bytes after the key spec into the M1 card's sector. */
class SamWriteCardFlow(reader: BaseCardReader, spec: ByteArray) : WriteCardFlow(SamM1Access(reader), spec)

/** Reads the M1 card's sector with the key spec. */
class SamReadSocketFlow(reader: BaseCardReader, spec: ByteArray, listener: ReadCardListener) : ReadSocketFlow(SamM1Access(reader), spec, listener)

/** Sets the M1 card sector's keys. */
class SamChangePasswordFlow(reader: BaseCardReader, spec: ByteArray) : ChangePasswordFlow(SamM1Access(reader), spec)
