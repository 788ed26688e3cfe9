// Stand-in for an ID-card SAM module (a device) on a serial line: frames "AA AA AA 96 69", a 2-byte
// length, the command (or SW1 SW2 SW3 in answers), the data and an XOR check. It finds and selects
// an ID card, authenticates to it and answers its text, photo and fingerprint; tells which card
// lies on it (03 ID card, 01 CPU card, A1 passport); and passes APDUs through to the card. With a
// samCode set, it finds no card until the reader has sent that code (12 FD).
package standin.serial

import java.io.DataInputStream
import java.io.FileInputStream
import standin.nfc.IdCardTag

class SamModule(private val samCode: ByteArray? = null) : SerialDevice() {
    private var unlocked = samCode == null

    override fun serve() {
        val input = DataInputStream(FileInputStream(port.fd))
        while (true) {
            var matched = 0
            while (matched < 5) {
                val b = input.readUnsignedByte()
                matched = if (b == PREAMBLE[matched].toInt() and 0xFF) matched + 1 else if (b == 0xAA) 1 else 0
            }
            val body = ByteArray(input.readUnsignedShort())
            input.readFully(body)
            synchronized(this) { answer(body.copyOf(body.size - 1)) }
        }
    }

    private fun reply(sw3: Int, data: ByteArray = ByteArray(0)) {
        val body = byteArrayOf(((data.size + 4) shr 8).toByte(), (data.size + 4).toByte(), 0x00, 0x00, sw3.toByte()) + data
        send(PREAMBLE + body + body.fold(0) { x, b -> x xor b.toInt() }.toByte())
    }

    private fun answer(cmd: ByteArray) {
        val idCard = card as? IdCardTag
        when (hex(cmd)) {
            "12FF" -> reply(0x90, byteArrayOf(0x05, 0x00, if (samCode != null) 0x21 else 0x00))
            "2001" -> if (idCard != null && unlocked) reply(0x9F, ByteArray(4)) else reply(0x80)
            "2002" -> if (idCard != null && unlocked) reply(0x90, ByteArray(8)) else reply(0x81)
            "3001", "3010" -> {
                val text = if (idCard != null && openIdCard()) readFile("6012", 256) else null
                val photo = text?.let { readFile("6013", 1024) }
                val finger = if (cmd[1].toInt() == 0x10) photo?.let { readFile("6021", 1024) } else ByteArray(0)
                if (text == null || photo == null || finger == null) reply(0x41)
                else reply(0x90, len(text.size) + len(photo.size) + (if (cmd[1].toInt() == 0x10) len(finger.size) else ByteArray(0)) + text + photo + finger)
            }
            "200F" -> when {
                card == null -> reply(0x80)
                idCard != null -> reply(0xF0, byteArrayOf(0x03))
                ok(rf(hex("00A4040C07A0000002471001"))) -> reply(0xF0, byteArrayOf(0xA1.toByte()))
                else -> reply(0xF0, byteArrayOf(0x01))
            }
            else -> when {
                cmd.size > 2 && cmd[0] == 0x12.toByte() && cmd[1] == 0xFD.toByte() -> {
                    unlocked = samCode != null && samCode.contentEquals(cmd.copyOfRange(2, cmd.size))
                    reply(if (unlocked) 0x90 else 0x31)
                }
                cmd.size > 2 && cmd[0] == 0x80.toByte() && cmd[1].toInt() == 0x01 ->
                    rf(cmd.copyOfRange(2, cmd.size))?.let { reply(0x90, it) } ?: reply(0x80)
                else -> reply(0x21)
            }
        }
    }

    private fun len(n: Int) = byteArrayOf((n shr 8).toByte(), n.toByte())

    private fun hex(b: ByteArray) = b.joinToString("") { String.format("%02X", it) }

    companion object {
        private val PREAMBLE = byteArrayOf(0xAA.toByte(), 0xAA.toByte(), 0xAA.toByte(), 0x96.toByte(), 0x69)
    }
}
