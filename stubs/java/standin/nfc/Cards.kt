// Stand-ins for contactless cards other than the ID card (devices): each answers the APDUs of its
// kind from the card data it is given, over IsoDep (with NfcA underneath), or is a plain NfcA tag.
package standin.nfc

import android.os.Bundle
import java.nio.charset.Charset

/** A card whose answers come from its files: APDU (hex) to answer, or a computed answer. */
class ApduCard(
    uid: ByteArray,
    override val techs: IntArray,
    override val techExtras: Array<Bundle?>,
    private val files: Map<String, ByteArray>,
    private val computed: (String) -> ByteArray? = { null }
) : SimulatedTag(uid) {
    val received = ArrayList<String>()

    override fun answer(command: ByteArray): ByteArray {
        val hex = command.joinToString("") { String.format("%02X", it) }
        received.add(hex)
        return files[hex] ?: computed(hex) ?: sw(0x6A, 0x82)
    }
}

object Cards {
    private val GBK = Charset.forName("GBK")

    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    private fun tlv(tag: String, value: ByteArray) = hex(tag) + byteArrayOf(value.size.toByte()) + value

    private fun isoDep(uid: ByteArray, historical: ByteArray, files: Map<String, ByteArray>, computed: (String) -> ByteArray? = { null }) =
        ApduCard(uid, intArrayOf(SimulatedTag.NFC_A, SimulatedTag.ISO_DEP),
            arrayOf(SimulatedTag.nfcAExtras(0x20), SimulatedTag.isoDepExtras(historical)), files, computed)

    private val OK = SimulatedTag.SW_OK

    /** A plain tag (NfcA only) that answers no command. */
    fun ic(uid: ByteArray) = ApduCard(uid, intArrayOf(SimulatedTag.NFC_A), arrayOf(SimulatedTag.nfcAExtras(0x08)), emptyMap())

    /** A Lingnan Pass transit card: its public information file holds the 8-byte card number at 8..15. */
    fun lct(uid: ByteArray, cardNumber: String) = isoDep(uid, ByteArray(4), mapOf(
        "00A40000021001" to OK,
        "00B095001E" to ByteArray(8) { 0x51 } + hex(cardNumber) + ByteArray(14) + OK
    ))

    /**
     * A social-security card: its historical bytes give the card's ATR number, EF05 its records
     * (tag, length, value).
     */
    fun socialSecurity(uid: ByteArray, atr: ByteArray, identifier: String, cardType: String, version: String,
                       start: String, end: String, cardNum: String): ApduCard {
        fun record(tag: Int, value: ByteArray) = byteArrayOf(tag.toByte(), value.size.toByte()) + value + OK
        return isoDep(uid, atr, mapOf(
            "00A404000F7378312E73682EC9E7BBE1B1A3D5CF" to OK,
            "00A4020002EF05" to OK,
            "00B2010012" to record(1, hex(identifier)),
            "00B2020003" to record(2, cardType.toByteArray()),
            "00B2030006" to record(3, version.toByteArray()),
            "00B2050006" to record(5, hex(start)),
            "00B2060006" to record(6, hex(end)),
            "00B207000B" to record(7, cardNum.toByteArray())
        ))
    }

    /** A China Mobile SIM: its card information comes in 64-byte chunks (63 10 while more follow); its SEID is 10 bytes. */
    fun cmccSim(uid: ByteArray, cardInfo: ByteArray, seid: ByteArray): ApduCard {
        val chunks = cardInfo.toList().chunked(64).map { it.toByteArray() }
        var next = 0
        return isoDep(uid, ByteArray(4), mapOf(
            "00A4040010D15600010180000000000004B0015200" to OK,
            "00A4040010D1560001010001600000000100000000" to OK,
            "80CA004400" to ByteArray(5) + seid + OK
        )) { hex ->
            when (hex) {
                "00863F0000", "00863F0100" -> {
                    if (hex.endsWith("0000")) next = 0
                    val chunk = chunks.getOrElse(next++) { ByteArray(0) }
                    chunk + if (next < chunks.size) SimulatedTag.sw(0x63, 0x10) else OK
                }
                else -> null
            }
        }
    }

    /** One entry of a bank card's transaction log. */
    data class Transaction(val date: String, val time: String, val amount: String, val merchant: String)

    /** A UnionPay debit card (or, with unionPay false, a payment card with no UnionPay application). */
    fun bank(uid: ByteArray, pan: String, holder: String, idNumber: String, expiry: String,
             log: List<Transaction>, unionPay: Boolean = true): ApduCard {
        val files = HashMap<String, ByteArray>()
        files["00A404000E325041592E5359532E444446303100"] = tlv("6F", tlv("84", "2PAY.SYS.DDF01".toByteArray())) + OK
        if (unionPay) {
            files["00A4040008A00000033301010100"] = tlv("6F", tlv("84", hex("A000000333010101"))) + OK
            files["00B2010C00"] = tlv("70", tlv("5A", hex(if (pan.length % 2 == 0) pan else pan + "F")) + tlv("5F24", hex(expiry))) + OK
            files["00B2011400"] = tlv("70", tlv("5F20", holder.toByteArray(GBK)) + tlv("9F61", idNumber.toByteArray()) + tlv("9F62", hex("00"))) + OK
            files["80CA9F4F00"] = hex("9F4F0B") + hex("9A039F21039F02069F4E14") + OK
            log.forEachIndexed { i, t ->
                files[String.format("00B2%02X5C00", i + 1)] =
                    hex(t.date) + hex(t.time) + hex(t.amount) + t.merchant.toByteArray(GBK).copyOf(20) + OK
            }
        }
        return isoDep(uid, ByteArray(4), files)
    }
}
