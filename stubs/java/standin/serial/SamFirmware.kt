// Stand-in for an ID-card SAM module's firmware (a device), serial or USB alike: frames "AA AA AA
// 96 69", a 2-byte length, the command (or SW1 SW2 SW3 in answers), the data and an XOR check. It
// tells its state, kind and number (12 FF); finds and selects an ID card, authenticates to it and
// answers its text, photo and fingerprint; tells which card lies on it (20 0F: 03 ID card, 01 CPU
// card, A1 passport; 20 0E: 1 CPU card, 2 ID card, 3 IC card, 4 M1 card, with its UID); checks an
// M1 sector key (60/61, sector, key); passes APDUs through to the card (80 01); and, when it checks
// fingers itself, compares the finger on its sensor with the last ID card's fingerprint (40). With
// a samCode set, it finds no card until the reader has sent that code (12 FD).
package standin.serial

import java.util.Random
import standin.nfc.IdCardTag
import standin.nfc.MifareCard
import standin.nfc.SimulatedTag

class SamFirmware(private val slot: CardSlot, private val samCode: ByteArray?, private val checksFingers: Boolean,
                  private val send: (ByteArray) -> Unit) {
    private var unlocked = samCode == null
    private val number = ByteArray(8).also { Random().nextBytes(it) }
    private var lastFingerprint = ByteArray(0)

    /** The template (512 bytes) of the finger the holder puts on the sensor, or null. */
    @Volatile
    var fingerOnSensor: ByteArray? = null

    private fun reply(sw3: Int, data: ByteArray = ByteArray(0)) {
        val body = byteArrayOf(((data.size + 4) shr 8).toByte(), (data.size + 4).toByte(), 0x00, 0x00, sw3.toByte()) + data
        send(PREAMBLE + body + body.fold(0) { x, b -> x xor b.toInt() }.toByte())
    }

    /** Answers one command (the frame's bytes between the length and the check). */
    @Synchronized
    fun answer(cmd: ByteArray) {
        val card = slot.card
        val idCard = card as? IdCardTag
        when (cmd.joinToString("") { "%02X".format(it) }) {
            "12FF" -> reply(0x90, byteArrayOf(0x05, 0x00, if (samCode != null) 0x21 else if (checksFingers) 0x10 else 0x00) + number)
            "2001" -> if (idCard != null && unlocked) reply(0x9F, ByteArray(4)) else reply(0x80)
            "2002" -> if (idCard != null && unlocked) reply(0x90, ByteArray(8)) else reply(0x81)
            "3001", "3010" -> {
                val text = if (idCard != null && slot.openIdCard()) slot.readFile("6012", 256) else null
                val photo = text?.let { slot.readFile("6013", 1024) }
                val finger = photo?.let { slot.readFile("6021", 1024) }
                if (text == null || photo == null || finger == null) return reply(0x41)
                lastFingerprint = finger
                if (cmd[1].toInt() == 0x10) reply(0x90, len(text.size) + len(photo.size) + len(finger.size) + text + photo + finger)
                else reply(0x90, len(text.size) + len(photo.size) + text + photo)
            }
            "200F" -> when {
                card == null -> reply(0x80)
                idCard != null -> reply(0xF0, byteArrayOf(0x03))
                slot.ok(slot.rf(CardSlot.hex("00A4040C07A0000002471001"))) -> reply(0xF0, byteArrayOf(0xA1.toByte()))
                else -> reply(0xF0, byteArrayOf(0x01))
            }
            "200E" -> when {
                card == null || !unlocked -> reply(0x80)
                idCard != null -> reply(0x90, byteArrayOf(0x02))
                card.techs.contains(SimulatedTag.ISO_DEP) -> reply(0x90, byteArrayOf(0x01, card.uid.size.toByte()) + card.uid)
                else -> reply(0x90, byteArrayOf(if (card is MifareCard) 0x04 else 0x03, card.uid.size.toByte()) + card.uid)
            }
            else -> when {
                cmd.size > 2 && cmd[0] == 0x12.toByte() && cmd[1] == 0xFD.toByte() -> {
                    unlocked = samCode != null && samCode.contentEquals(cmd.copyOfRange(2, cmd.size))
                    reply(if (unlocked) 0x90 else 0x31)
                }
                cmd.size > 2 && cmd[0] == 0x80.toByte() && cmd[1].toInt() == 0x01 ->
                    slot.rf(cmd.copyOfRange(2, cmd.size))?.let { reply(0x90, it) } ?: reply(0x80)
                cmd.size == 8 && (cmd[0].toInt() == 0x60 || cmd[0].toInt() == 0x61) ->
                    reply(if (card is MifareCard && card.answer(byteArrayOf(cmd[0], (cmd[1] * 4).toByte()) + card.uid + cmd.copyOfRange(2, 8)) != null) 0x90 else 0x41)
                cmd.size == 3 && cmd[0].toInt() == 0x40 && checksFingers -> {
                    val finger = fingerOnSensor
                    val matched = finger != null && (0 until lastFingerprint.size / 512).any { i ->
                        val template = lastFingerprint.copyOfRange(i * 512, i * 512 + 512)
                        template[5] == cmd[1] && template.contentEquals(finger)
                    }
                    reply(if (matched) 0x90 else 0x41)
                }
                else -> reply(0x21)
            }
        }
    }

    private fun len(n: Int) = byteArrayOf((n shr 8).toByte(), n.toByte())

    companion object {
        val PREAMBLE = byteArrayOf(0xAA.toByte(), 0xAA.toByte(), 0xAA.toByte(), 0x96.toByte(), 0x69)
    }
}
