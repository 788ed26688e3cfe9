// Stand-in for the reader board's firmware (a device), serial or USB HID alike: LocalCmd's
// commands in, answers (the command byte, 00 for success, data) out through send. Told to find
// cards (11 01), it reports the next card placed (12 01 for an ID card, else 12 and its kind) and
// stops finding, as the readers open auto scan again for each card; it runs
// the ID card's DN, authentication and file reads, the transit and social-security number reads,
// the UID and IC reads, M1 key checks and block reads and writes, and passes APDUs to the card.
package standin.serial

import standin.nfc.IdCardTag
import standin.nfc.MifareCard
import standin.nfc.SimulatedTag

class BoardFirmware(private val slot: CardSlot, private val send: (ByteArray) -> Unit) {
    /** The report of a card found: 12 01, UID, 40 40 and the DN for an ID card, else 12, its kind and UID. */
    fun announce(c: SimulatedTag) {
        send(if (c is IdCardTag) byteArrayOf(0x12, 0x01, 0x08) + c.uid + byteArrayOf(0x40, 0x40, 0x00) + (slot.readFile("6002", 32) ?: ByteArray(32))
        else byteArrayOf(0x12, if (c is MifareCard) 0x03 else 0x02, c.uid.size.toByte()) + c.uid)
        slot.finding(false)
    }

    @Synchronized
    fun answer(cmd: ByteArray) {
        val op = cmd[0]
        val fail = byteArrayOf(op, 0x01)
        val card = slot.card
        fun arg(from: Int, n: Int) = cmd.copyOfRange(from, from + n)
        when (op.toInt()) {
            0x11 -> {
                send(byteArrayOf(0x11, 0x00))
                slot.finding(cmd.getOrNull(1)?.toInt() == 1)
            }
            0x20 -> send(when (cmd[1].toInt() and 0xFF) {
                0x02 -> slot.readFile("6002", 32)?.let { byteArrayOf(0x20, 0x00) + it }
                0x03 -> {
                    val challenge = slot.rf(CardSlot.hex("0084000008"))?.takeIf { slot.ok(it) }
                    val mac = slot.rf(CardSlot.hex("0088000008") + arg(2, 8))?.takeIf { slot.ok(it) }
                    if (challenge == null || mac == null) null else byteArrayOf(0x20, 0x00) + challenge.copyOf(8) + mac.copyOf(8)
                }
                0x05 -> if (slot.ok(slot.rf(CardSlot.hex("0082000008") + arg(2, 8)))) byteArrayOf(0x20, 0x00) else null
                0x06 -> CardSlot.ID_FILES[cmd[2].toInt()]?.let { (id, len) -> slot.readFile(id, len) }
                // M1 key check: key type, sector, key.
                0x60, 0x61 -> if (card is MifareCard &&
                    card.answer(arg(1, 1) + byteArrayOf((cmd[2] * 4).toByte()) + card.uid + arg(3, 6)) != null) byteArrayOf(0x20, 0x00) else null
                else -> null
            } ?: fail)
            0x21 -> send((card as? MifareCard)?.answer(byteArrayOf(0x30, cmd[1]))?.let { byteArrayOf(op, 0x00) + it } ?: fail)
            0x22 -> send((card as? MifareCard)?.answer(byteArrayOf(0xA0.toByte(), cmd[1]) + arg(2, 16))?.let { byteArrayOf(op, 0x00) } ?: fail)
            0x15 -> {
                val record = if (slot.ok(slot.rf(CardSlot.hex("00A40000021001")))) slot.rf(CardSlot.hex("00B095001E"))?.takeIf { slot.ok(it) } else null
                send(record?.let { byteArrayOf(0x15, 0x00, 0x00, 0x00) + it.copyOf(30) } ?: fail)
            }
            0x14 -> {
                val history = card?.let { c -> c.techExtras.getOrNull(c.techs.indexOf(SimulatedTag.ISO_DEP))?.getByteArray("histbytes") }
                val ssse = slot.ok(slot.rf(CardSlot.hex("00A404000F7378312E73682EC9E7BBE1B1A3D5CF")))
                send(if (ssse && history != null) byteArrayOf(0x14, 0x00) + ByteArray(5) + history.copyOf(13) else fail)
            }
            0x16 -> send(byteArrayOf(op, 0x00))
            0x19 -> send(slot.rf(CardSlot.hex("0036000008"))?.takeIf { slot.ok(it) }?.let { byteArrayOf(op, 0x00) + it.copyOf(8) } ?: fail)
            0x10 -> send(if (card != null && card !is IdCardTag) byteArrayOf(op, 0x00, 0x00, card.uid.size.toByte()) + card.uid else fail)
            0x1A -> send(byteArrayOf(op, 0x00))
            // An APDU to the card: its length, then the APDU; answered with a 2-byte length and the card's answer.
            0x1B -> send(slot.rf(arg(2, cmd[1].toInt() and 0xFF))?.let { byteArrayOf(op, 0x00, (it.size shr 8).toByte(), it.size.toByte()) + it } ?: fail)
            0x17, 0x18 -> {}
            else -> send(fail)
        }
    }
}
