// Stand-in for the serial DK reader (a device) behind app.card.task.CardReader: it announces each
// card placed (AA 29 1F, UID and DN for an ID card; AA 06 01 and the kind, then the UID, for
// others) and passes APDUs framed [length][00 6F][APDU] to the card, answering
// [length][00][6F][SW1 SW2][data].
package standin.serial

import java.io.DataInputStream
import java.io.FileInputStream
import standin.nfc.IdCardTag
import standin.nfc.SimulatedTag

class DkReader : SerialDevice() {
    override fun place(card: SimulatedTag?) = synchronized(this) {
        super.place(card)
        if (card is IdCardTag) send(byteArrayOf(0xAA.toByte(), 0x29, 0x1F) + card.uid + (readFile("6002", 32) ?: ByteArray(32)))
        else if (card != null) send(byteArrayOf(0xAA.toByte(), 0x06, 0x01,
            if (card.techs.contains(SimulatedTag.ISO_DEP)) 0x04 else 0x01) + card.uid.copyOf(4))
    }

    override fun serve() {
        val input = DataInputStream(FileInputStream(port.fd))
        while (true) {
            val frame = ByteArray(input.readUnsignedByte())
            input.readFully(frame)
            synchronized(this) {
                val answer = rf(frame.copyOfRange(2, frame.size))?.takeIf { it.size >= 2 } ?: byteArrayOf(0x6A, 0x82.toByte())
                val data = answer.copyOf(answer.size - 2)
                send(byteArrayOf((data.size + 4).toByte(), 0x00, 0x6F, answer[answer.size - 2], answer[answer.size - 1]) + data)
            }
        }
    }
}
