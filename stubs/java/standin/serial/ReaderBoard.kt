// Stand-in for the serial reader board (a device) behind SerialPortCardReader: frames of a 2-byte
// length and the data, carrying the board firmware's commands and answers.
package standin.serial

import java.io.DataInputStream
import java.io.FileInputStream
import standin.nfc.SimulatedTag

class ReaderBoard : SerialDevice() {
    private val firmware = BoardFirmware(this) { send(byteArrayOf((it.size shr 8).toByte(), it.size.toByte()) + it) }

    override fun announce(card: SimulatedTag) = firmware.announce(card)

    override fun serve() {
        val input = DataInputStream(FileInputStream(port.fd))
        while (true) {
            val cmd = ByteArray(input.readUnsignedShort())
            input.readFully(cmd)
            firmware.answer(cmd)
        }
    }
}
