// The card slot of a reader device stand-in (serial or USB): a card is placed on the reader with
// place() and read over its APDUs, as the reader's firmware does.
package standin.serial

import standin.nfc.IdCardKeys
import standin.nfc.IdCardTag
import standin.nfc.SimulatedTag

open class CardSlot {
    /** The card on the reader, or null. */
    @Volatile
    var card: SimulatedTag? = null
        private set

    private var finding = false
    private var unannounced: SimulatedTag? = null

    /** Puts the card on the reader (null takes it off); a reader finding cards announces it once. */
    open fun place(card: SimulatedTag?) {
        this.card = card
        synchronized(this) {
            unannounced = card
            announceNext()
        }
    }

    /** The reader starts or stops finding cards; a card placed meanwhile is announced when it starts. */
    fun finding(on: Boolean) = synchronized(this) {
        finding = on
        announceNext()
    }

    private fun announceNext() {
        val c = unannounced ?: return
        if (!finding) return
        unannounced = null
        announce(c)
    }

    /** The reader's report of a card found. */
    protected open fun announce(card: SimulatedTag) {}

    /** The card's answer to one APDU (data and status word), or null when there is no card or no answer. */
    fun rf(apdu: ByteArray): ByteArray? {
        val c = card ?: return null
        val answer = c.answer(apdu) ?: return null
        return if (c is IdCardTag) answer.copyOf(answer.size - 1) else answer
    }

    fun ok(answer: ByteArray?) = answer != null && answer.size >= 2 &&
            answer[answer.size - 2] == 0x90.toByte() && answer[answer.size - 1].toInt() == 0

    /** An ID card file read whole (select, then reads of up to 240 bytes). */
    fun readFile(id: String, length: Int): ByteArray? {
        if (!ok(rf(hex("00A4000002$id")))) return null
        var data = ByteArray(0)
        while (data.size < length) {
            val n = minOf(240, length - data.size)
            val part = rf(hex("80B0%04X%02X".format(data.size, n)))
            if (!ok(part)) return null
            data += part!!.copyOf(part.size - 2)
        }
        return data
    }

    /** What a SAM does: reads the DN, authenticates to the card with the card key, and opens its files. */
    fun openIdCard(): Boolean {
        val dn = readFile("6002", 32) ?: return false
        val challenge = rf(hex("0084000008"))?.takeIf { ok(it) } ?: return false
        val mac = IdCardKeys.hmac(IdCardKeys.cardKey(dn), IdCardKeys.EXTERNAL + challenge.copyOf(8)).copyOf(8)
        return ok(rf(hex("0082000008") + mac))
    }

    companion object {
        /** The ID card's files by their number: file id and length. */
        val ID_FILES = mapOf(0x11 to ("6011" to 214), 0x12 to ("6012" to 256), 0x13 to ("6013" to 1024), 0x21 to ("6021" to 1024))

        fun hex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
}
