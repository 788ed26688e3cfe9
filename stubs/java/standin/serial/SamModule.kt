// Stand-in for an ID-card SAM module (a device) on a serial line: SamFirmware's frames over the
// line. With a samCode set, it finds no card until the reader has sent that code.
package standin.serial

import java.io.DataInputStream
import java.io.FileInputStream

class SamModule(samCode: ByteArray? = null) : SerialDevice() {
    private val firmware = SamFirmware(this, samCode, false) { send(it) }

    override fun serve() {
        val input = DataInputStream(FileInputStream(port.fd))
        while (true) {
            var matched = 0
            while (matched < 5) {
                val b = input.readUnsignedByte()
                matched = if (b == SamFirmware.PREAMBLE[matched].toInt() and 0xFF) matched + 1 else if (b == 0xAA) 1 else 0
            }
            val body = ByteArray(input.readUnsignedShort())
            input.readFully(body)
            firmware.answer(body.copyOf(body.size - 1))
        }
    }
}
