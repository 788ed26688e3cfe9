package app.readcard.session

import com.vallerex.serial.SerialManager
import reader.sam.ApduCommand

/**
 * The serial line to an ID-card SAM module: SAM frames ("AA AA AA 96 69", length, command) out,
 * whole SAM frames back.
 */
class CardChannel {
    val port = SerialManager()

    fun open(path: String, baud: String): Boolean = port.open(path, baud)

    fun close() = port.close()

    /** One command, its answer frame (status at [9]), or null. */
    fun transmit(cmd: ByteArray, timeoutMs: Int): ByteArray? = port.request(cmd, timeoutMs) { ApduCommand.isWholeFrame(it) }

    /** A command with a long answer (the card's data). */
    fun transmitForData(cmd: ByteArray, timeoutMs: Int): ByteArray? = transmit(cmd, timeoutMs)

    /** An APDU to the contactless card through the SAM; the card's answer, empty when none. */
    fun exchange(apdu: ByteArray, timeoutMs: Int): ByteArray {
        val frame = transmit(ApduCommand.wrap(ApduCommand.APDU_PASS_THROUGH + apdu), timeoutMs) ?: return ByteArray(0)
        return if (frame.size > 11 && frame[9] == 0x90.toByte()) frame.copyOfRange(10, frame.size - 1) else ByteArray(0)
    }
}
