// Stand-in for the serial reader board (a device) behind SerialPortCardReader: frames of a 2-byte
// length and the data; it finds cards on its own once told to (11 01), reports each card placed
// (12 01 for an ID card, else 12 and its kind), and runs the ID card's DN, authentication and file
// reads and the transit and social-security number reads over the card's APDUs.
package standin.serial

import java.io.DataInputStream
import java.io.FileInputStream
import standin.nfc.IdCardTag
import standin.nfc.MifareCard
import standin.nfc.SimulatedTag

class ReaderBoard : SerialDevice() {
    private var scanning = false
    private var unreported: SimulatedTag? = null

    override fun place(card: SimulatedTag?) = synchronized(this) {
        super.place(card)
        unreported = card
        report()
    }

    private fun report() {
        val c = unreported ?: return
        if (!scanning) return
        unreported = null
        frame(if (c is IdCardTag) byteArrayOf(0x12, 0x01, 0x08) + c.uid + byteArrayOf(0x40, 0x40, 0x00) + (readFile("6002", 32) ?: ByteArray(32))
        else byteArrayOf(0x12, if (c is MifareCard) 0x03 else 0x02, c.uid.size.toByte()) + c.uid)
    }

    private fun frame(data: ByteArray) = send(byteArrayOf((data.size shr 8).toByte(), data.size.toByte()) + data)

    override fun serve() {
        val input = DataInputStream(FileInputStream(port.fd))
        while (true) {
            val cmd = ByteArray(input.readUnsignedShort())
            input.readFully(cmd)
            synchronized(this) { answer(cmd) }
        }
    }

    private fun answer(cmd: ByteArray) {
        val op = cmd[0]
        val fail = byteArrayOf(op, 0x01)
        when (op.toInt()) {
            0x11 -> {
                scanning = cmd.getOrNull(1)?.toInt() == 1
                frame(byteArrayOf(0x11, 0x00))
                report()
            }
            0x20 -> frame(when (cmd.getOrNull(1)?.toInt()) {
                0x02 -> readFile("6002", 32)?.let { byteArrayOf(0x20, 0x00) + it }
                0x03 -> {
                    val challenge = rf(hex("0084000008"))?.takeIf { ok(it) }
                    val mac = rf(hex("0088000008") + cmd.copyOfRange(2, cmd.size))?.takeIf { ok(it) }
                    if (challenge == null || mac == null) null else byteArrayOf(0x20, 0x00) + challenge.copyOf(8) + mac.copyOf(8)
                }
                0x05 -> if (ok(rf(hex("0082000008") + cmd.copyOfRange(2, cmd.size)))) byteArrayOf(0x20, 0x00) else null
                0x06 -> FILES[cmd.getOrNull(2)?.toInt()]?.let { (id, len) -> readFile(id, len) }
                else -> null
            } ?: fail)
            0x15 -> {
                val record = if (ok(rf(hex("00A40000021001")))) rf(hex("00B095001E"))?.takeIf { ok(it) } else null
                frame(record?.let { byteArrayOf(0x15, 0x00) + ByteArray(10) + it.copyOfRange(8, 16) } ?: fail)
            }
            0x14 -> {
                val history = card?.let { c -> c.techExtras.getOrNull(c.techs.indexOf(SimulatedTag.ISO_DEP))?.getByteArray("histbytes") }
                val ssse = ok(rf(hex("00A404000F7378312E73682EC9E7BBE1B1A3D5CF")))
                frame(if (ssse && history != null) byteArrayOf(0x14, 0x00) + ByteArray(5) + history.copyOf(13) else fail)
            }
            0x17 -> {}
            else -> frame(fail)
        }
    }

    companion object {
        private val FILES = mapOf(0x11 to ("6011" to 214), 0x12 to ("6012" to 256), 0x13 to ("6013" to 1024), 0x21 to ("6021" to 1024))
    }
}
