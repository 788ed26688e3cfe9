/*
 * Talks to a bank card through one transceive function, given directly or built from an IsoDep.
 * pbocAppSelect should run first, because pbocCertificateNum and pbocGetTransDetail read records
 * from whichever application is selected. Record bodies go through a recursive TLV walker into a
 * map from tag to value. The log's fixed-width records are cut by the tag-and-length list read
 * from the log format.
 */
package com.vallerex.local.nfc.bank

import android.nfc.tech.IsoDep
import app.core.nfc.card.reader.CardReader
import app.nfc.NfcTransceiver
import app.nfc.command.NfcCommands
import com.vallerex.utils.BytesUtils

/**
 * Reads a UnionPay (PBOC) bank card: selects its payment application, reads the card and holder
 * fields from its records, and its transaction log.
 */
class PBOCUtil(private val apdu: TransceiveApdu) {

    /**
     * All card traffic passes through this one call: it sends a command APDU and answers the raw
     * response with its trailing two-byte status word, which the readers below strip.
     */
    interface TransceiveApdu {
        fun transceive(data: ByteArray): ByteArray
    }

    /**
     * A null answer from NfcTransceiver becomes an empty array, so the methods below never handle
     * null.
     */
    constructor(isoDep: IsoDep) : this(object : TransceiveApdu {
        override fun transceive(data: ByteArray): ByteArray = NfcTransceiver.transceive(isoDep, data) ?: ByteArray(0)
    })

    /**
     * Selects the payment directory (contactless PPSE, else PSE), then the UnionPay debit or credit
     * application; answers the index of the application selected, -1 when the card has none.
     */
    fun pbocAppSelect(): Int {
        // Tries selectFileB first and falls back to selectFileA only when it fails; -1 comes back
        // only when both fail.
        if (!CardReader.isSuccess(apdu.transceive(NfcCommands.selectFileB)) &&
            !CardReader.isSuccess(apdu.transceive(NfcCommands.selectFileA))
        ) return -1
        // Index 0 is selectAidA and 1 is selectAidB; the first that succeeds wins, so a card
        // answering both reports 0.
        listOf(NfcCommands.selectAidA, NfcCommands.selectAidB).forEachIndexed { index, select ->
            if (CardReader.isSuccess(apdu.transceive(select))) return index
        }
        return -1
    }

    /** Card number, holder name, holder ID number and type, and expiry date from the application's records. */
    fun pbocCertificateNum(): MutableMap<String, Any?> {
        val tags = HashMap<String, ByteArray>()
        // Both records fill one map; a tag present in both keeps the value from readRecordB.
        for (read in listOf(NfcCommands.readRecordA, NfcCommands.readRecordB)) {
            val resp = apdu.transceive(read)
            // The two status-word bytes are cut off so only the record body is walked.
            if (CardReader.isSuccess(resp)) parseTlv(resp.copyOfRange(0, resp.size - 2), tags)
        }
        // Every key is always present; a tag the card lacks leaves its key mapped to null.
        val result = HashMap<String, Any?>()
        // Trailing F padding is dropped from the hex text, e.g. "62123456789F" becomes
        // "62123456789".
        result["cardNum"] = tags["5A"]?.let { BytesUtils.bytesToHexString(it).trimEnd('F') }
        // Name and ID number are decoded as GBK text and trimmed; idType and expireDate stay raw
        // hex.
        result["name"] = tags["5F20"]?.let { String(it, charset("GBK")).trim() }
        result["idNum"] = tags["9F61"]?.let { String(it, charset("GBK")).trim() }
        result["idType"] = tags["9F62"]?.let { BytesUtils.bytesToHexString(it) }
        result["expireDate"] = tags["5F24"]?.let { BytesUtils.bytesToHexString(it) }
        return result
    }

    /**
     * The transaction log, newest first: the log format (GET DATA 9F4F) says which fields each
     * record of the log file (SFI 11) holds.
     */
    fun pbocGetTransDetail(): Any {
        val list = ArrayList<Map<String, String>>()
        val formatResp = apdu.transceive(BytesUtils.hexStringToBytes("80CA9F4F00"))
        // Fewer than five bytes cannot hold the two tag bytes, the length byte and the status
        // word, so an empty list comes back.
        if (!CardReader.isSuccess(formatResp) || formatResp.size < 5) return list
        // The byte at offset 2 gives the list's length and the list starts at offset 3, e.g. 9F 4F
        // 05 9A 03 9F 21 03 90 00 gives [("9A",3),("9F21",3)].
        val format = readTagList(formatResp.copyOfRange(3, 3 + (formatResp[2].toInt() and 0xFF)))
        // At most ten records are read, and the first failing READ RECORD ends the log early.
        for (record in 1..10) {
            // P1 carries the record number, 1 to 10.
            val resp = apdu.transceive(byteArrayOf(0x00, 0xB2.toByte(), record.toByte(), 0x5C, 0x00))
            if (!CardReader.isSuccess(resp)) break
            val entry = LinkedHashMap<String, String>()
            var pos = 0
            for ((tag, len) in format) {
                // In a record shorter than the format, fields stop at the first one that would
                // reach the status word; the fields before it are kept and the entry is still
                // added.
                if (pos + len > resp.size - 2) break
                val value = resp.copyOfRange(pos, pos + len)
                pos += len
                // Tags missing from LOG_FIELDS keep their hex tag as key; only 9F4E is decoded as
                // text, stripped of NUL and space padding.
                entry[LOG_FIELDS[tag] ?: tag] = if (tag == "9F4E") String(value, charset("GBK")).trim('\u0000', ' ')
                else BytesUtils.bytesToHexString(value)
            }
            list.add(entry)
        }
        return list
    }

    /**
     * A first tag byte with its low five bits all set continues into the following bytes while
     * their top bit is set; a length is one byte, or 81 then one byte; a tag with bit 0x20 set is
     * descended into rather than stored, so only primitive values land in into, and a later
     * duplicate overwrites an earlier one.
     */
    private fun parseTlv(data: ByteArray, into: MutableMap<String, ByteArray>) {
        var i = 0
        while (i < data.size) {
            val tagStart = i
            if (data[i].toInt() and 0x1F == 0x1F) {
                i++
                while (i < data.size && data[i].toInt() and 0x80 != 0) i++
            }
            // A tag with no length byte after it ends the walk quietly.
            i++
            if (i >= data.size) return
            val tag = BytesUtils.bytesToHexString(data.copyOfRange(tagStart, i))
            var len = data[i++].toInt() and 0xFF
            if (len == 0x81) len = data[i++].toInt() and 0xFF
            // A length running past the data ends the walk, keeping what was already parsed.
            if (i + len > data.size) return
            val value = data.copyOfRange(i, i + len)
            if (data[tagStart].toInt() and 0x20 != 0) parseTlv(value, into) else into[tag] = value
            i += len
        }
    }

    /**
     * Reads tag and length pairs with no values between them: a tag is one byte, or two when its
     * first byte's low five bits are all set; a trailing tag without its length byte is dropped.
     */
    private fun readTagList(data: ByteArray): List<Pair<String, Int>> {
        val list = ArrayList<Pair<String, Int>>()
        var i = 0
        while (i < data.size) {
            val tagStart = i
            if (data[i].toInt() and 0x1F == 0x1F) i++
            i++
            if (i >= data.size) break
            list.add(BytesUtils.bytesToHexString(data.copyOfRange(tagStart, i)) to (data[i++].toInt() and 0xFF))
        }
        return list
    }

    companion object {
        /**
         * Display keys for log fields; any other tag is reported under its hex tag.
         */
        private val LOG_FIELDS = mapOf(
            "9A" to "date", "9F21" to "time", "9F02" to "amount", "9F03" to "otherAmount",
            "9F1A" to "country", "5F2A" to "currency", "9F4E" to "merchant", "9C" to "type", "9F36" to "atc"
        )
    }
}
