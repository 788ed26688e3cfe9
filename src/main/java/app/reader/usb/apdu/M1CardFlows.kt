package app.reader.usb.apdu

import com.vallerex.enums.StatusCode
import com.vallerex.listener.ReadCardListener
import com.vallerex.local.usb.UsbHidDevice
import com.vallerex.utils.BytesUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/*
 * The M1 card jobs of the USB readers. Each is given the key spec: the key type (60 key A, 61 key
 * B), the sector and the 6-byte key, which the reader checks on the card; then the reader reads or
 * writes the sector's blocks. A failed block command fails the job.
 */

/** A reader's access to an M1 card: the key check, block reads and writes (throwing when they fail), and its state reports. */
interface M1Access {
    fun authenticateM1Key(keyArray: ByteArray): Boolean
    fun readM1Block(block: Int): ByteArray
    fun writeM1Block(block: Int, data: ByteArray)
    fun notifyReadState(state: Int, msg: String)

    /** Readies the reader before the job's first exchange (nothing unless the reader needs it). */
    fun quietForM1() {}
}

/** A block command of the reader board (21 read, 22 write, then the block and data); the board's data. */
internal fun boardBlock(cmd: ByteArray): ByteArray {
    UsbHidDevice.instance.usbWriteMsg(cmd) ?: throw IllegalStateException("USB写入失败")
    val answer = UsbHidDevice.instance.usbReadMsg(64)
    if (answer == null || answer.size < 2 || answer[0] != cmd[0] || answer[1].toInt() != 0) throw IllegalStateException("块${cmd[1]}操作失败")
    return answer.copyOfRange(2, answer.size)
}

/** Authenticates the sector with the spec's key; its first block number, or null when the key is refused. */
private fun authenticate(reader: M1Access, spec: ByteArray): Int? {
    require(spec.size >= 8) { "密钥格式错误" }
    reader.quietForM1()
    return if (reader.authenticateM1Key(spec.copyOf(8))) (spec[1].toInt() and 0xFF) * 4 else null
}

/** Reads the sector's three data blocks; the listener gets them in hex as an M1 card. */
open class ReadSocketFlow(private val reader: M1Access, private val spec: ByteArray, private val listener: ReadCardListener) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val data = withContext(Dispatchers.IO) {
            authenticate(reader, spec)?.let { first -> (0 until 3).fold(ByteArray(0)) { acc, i -> acc + reader.readM1Block(first + i) } }
        } ?: return
        reader.notifyReadState(StatusCode.READCARD_SUCCESS.code, "读卡成功")
        listener.onReadICCardSuccess(BytesUtils.bytesToHexString(data), StatusCode.CARD_M1.code)
    }
}

/** Writes the 48 bytes after the key spec into the sector's three data blocks. */
open class WriteCardFlow(private val reader: M1Access, private val spec: ByteArray) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        require(spec.size >= 8 + 48) { "写卡数据不足48字节" }
        withContext(Dispatchers.IO) {
            authenticate(reader, spec)?.also { first ->
                for (i in 0 until 3) reader.writeM1Block(first + i, spec.copyOfRange(8 + i * 16, 24 + i * 16))
            }
        } ?: return
        reader.notifyReadState(StatusCode.READCARD_SUCCESS.code, "写卡成功")
    }
}

/** Sets the sector's keys to the new key A and key B after the key spec (trailer block, default access bits). */
open class ChangePasswordFlow(private val reader: M1Access, private val spec: ByteArray) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        require(spec.size >= 8 + 12) { "新密钥格式错误" }
        withContext(Dispatchers.IO) {
            authenticate(reader, spec)?.also { first ->
                reader.writeM1Block(first + 3, spec.copyOfRange(8, 14) + byteArrayOf(0xFF.toByte(), 0x07, 0x80.toByte(), 0x69) + spec.copyOfRange(14, 20))
            }
        } ?: return
        reader.notifyReadState(StatusCode.READCARD_SUCCESS.code, "改密成功")
    }
}
