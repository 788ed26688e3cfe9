// Stand-in for the ZG Bluetooth ID-card reader (a device), reached over the Siecom channel: it
// advertises as a ZG reader (its name starts A308) and takes frames "AA AA AA 96 69", a 2-byte
// length, the command and an XOR check, answering in the same frames with data only. An empty
// command asks its hardware number (its address's six bytes); 11 01 starts finding a card, which
// it reports once (01, 08 and the ID card's UID, or its kind, 02 CPU or 03 other, the UID's
// length and the UID) and then stops; 11 00 and 1A are acknowledged (00); 80 01 passes an APDU to
// the card (answered: total length, this part's length, the card's answer); 20 06 and a file
// number read the ID card's file.
package standin.ble

import java.util.concurrent.ConcurrentHashMap
import standin.nfc.IdCardTag
import standin.nfc.SimulatedTag
import standin.serial.CardSlot
import standin.serial.SamFirmware

class BleZgReader(val name: String, val address: String) : CardSlot() {
    /** The advertising record. */
    val scanRecord: ByteArray = byteArrayOf(0x02, 0x01, 0x06)
    private var sink: (ByteArray) -> Unit = {}

    init {
        ATTACHED[address] = this
    }

    /** The app's end of the link: where the reader's frames go. */
    fun link(toApp: (ByteArray) -> Unit) {
        sink = toApp
    }

    /** Bytes from the app: one or more whole frames. */
    @Synchronized
    fun receive(bytes: ByteArray) {
        var at = 0
        while (bytes.size - at >= 7 && bytes.copyOfRange(at, at + 5).contentEquals(SamFirmware.PREAMBLE)) {
            val length = ((bytes[at + 5].toInt() and 0xFF) shl 8) or (bytes[at + 6].toInt() and 0xFF)
            if (length < 1 || at + 7 + length > bytes.size) return
            answer(bytes.copyOfRange(at + 7, at + 6 + length))
            at += 7 + length
        }
    }

    private fun reply(data: ByteArray) {
        val body = byteArrayOf(((data.size + 1) shr 8).toByte(), (data.size + 1).toByte()) + data
        sink(SamFirmware.PREAMBLE + body + body.fold(0) { x, b -> x xor b.toInt() }.toByte())
    }

    override fun announce(card: SimulatedTag) {
        reply(if (card is IdCardTag) byteArrayOf(0x01, 0x08) + card.uid
        else byteArrayOf(if (card.techs.contains(SimulatedTag.ISO_DEP)) 0x02 else 0x03, card.uid.size.toByte()) + card.uid)
        finding(false)
    }

    private fun answer(cmd: ByteArray) {
        when {
            cmd.isEmpty() -> reply(address.split(":").map { it.toInt(16).toByte() }.toByteArray())
            cmd[0].toInt() == 0x11 -> {
                reply(byteArrayOf(0x00))
                finding(cmd.getOrNull(1)?.toInt() == 1)
            }
            cmd[0].toInt() == 0x1A -> reply(byteArrayOf(0x00))
            cmd.size > 2 && cmd[0] == 0x80.toByte() && cmd[1].toInt() == 0x01 -> {
                val answer = rf(cmd.copyOfRange(2, cmd.size))?.takeIf { it.size >= 2 } ?: byteArrayOf(0x6F, 0x00)
                reply(byteArrayOf(answer.size.toByte(), answer.size.toByte()) + answer)
            }
            cmd.size == 3 && cmd[0].toInt() == 0x20 && cmd[1].toInt() == 0x06 ->
                reply(ID_FILES[cmd[2].toInt()]?.let { (id, len) -> readFile(id, len) } ?: ByteArray(0))
            else -> reply(byteArrayOf(0x01))
        }
    }

    companion object {
        private val ATTACHED = ConcurrentHashMap<String, BleZgReader>()

        fun named(address: String?): BleZgReader? = ATTACHED[address]
    }
}
