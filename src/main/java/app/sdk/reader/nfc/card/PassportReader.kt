/*
 * Reads card records over NFC: readCard stores the IsoDep in the shared isoDep field, selects the
 * application, takes a card number from the tag's historical bytes, then calls parseDataGroups to
 * fill a JSONObject and reports it through the ReadCardListener. parseDataGroups relies on isoDep
 * having been set first, because every transceive dereferences it with !!. Each APDU exchange goes
 * through NfcTransceiver, and isResponseOk decides whether a response counts as success.
 */
package app.sdk.reader.nfc.card

import android.nfc.tech.IsoDep
import app.nfc.NfcTransceiver
import com.vallerex.enums.StatusCode
import com.vallerex.listener.ReadCardListener
import com.vallerex.utils.BytesUtils
import org.json.JSONObject

object PassportReader {

    /**
     * Shared between readCard and parseDataGroups; it holds the tag from the latest readCard call,
     * so a later call replaces it for both.
     */
    var isoDep: IsoDep? = null

    /**
     * Record commands sent in array order after EF06 is selected; only used when parseDataGroups
     * is asked to read EF06.
     */
    val ef06Cmds = arrayOf(
        "00B20A0003",
        "00B20B0003",
        "00B20D0006",
        "00B2080014",
        "00B2090020"
    )

    /**
     * Record commands for EF05, sent in array order; a failing one is skipped and the loop goes on
     * to the next.
     */
    val ef05Cmds = arrayOf(
        "00B2010012",
        "00B2020003",
        "00B2030006",
        "00B2050006",
        "00B2060006",
        "00B207000B"
    )

    /**
     * 读取 EF05 / EF06 记录
     */
    fun parseDataGroups(obj: JSONObject, readEf06: Boolean) {

        val tf = NfcTransceiver

        // 第一步：选择应用
        val resApp = BytesUtils.hexStringToBytes("00A404000F7378312E73682EC9E7BBE1B1A3D5CF")
        // A failure here or at the EF05 selection ends the method early, leaving obj with only
        // what the caller already put in it.
        val rasp1 = tf.transceive(isoDep!!, resApp)
        if (!isResponseOk(rasp1)) {
            return
        }

        // 第二步：选择文件 ID 0xEF05
        val resSelectEF05 = BytesUtils.hexStringToBytes("00A4020002EF05")
        val rasp2 = tf.transceive(isoDep!!, resSelectEF05)
        if (!isResponseOk(rasp2)) {
            return
        }

        // 第三步：循环读取 EF05 记录
        for (str in ef05Cmds) {
            val eachItem = BytesUtils.hexStringToBytes(str)
            val raspEachItem = tf.transceive(isoDep!!, eachItem)

            // A null or failed response skips just that record, so the JSON may lack some keys.
            if (raspEachItem == null || !isResponseOk(raspEachItem)) continue

            // The first response byte picks the JSON key, and the payload runs from index 2 up to
            // the last two bytes, which hold the status word. For a response 03 01 41 90 00,
            // copyOfRange(2, 3) yields the single byte 0x41, and canonicalVersion becomes the text
            // "A". Tags with no branch are ignored.
            when (raspEachItem[0].toInt()) {
                // The identifier and both time fields are kept as hex text, while card type,
                // version and card number are decoded as UTF-8.
                0x01 -> obj.put("identifier", BytesUtils.bytesToHexString(raspEachItem.copyOfRange(2, raspEachItem.size - 2)))
                0x02 -> obj.put("cardType", String(raspEachItem.copyOfRange(2, raspEachItem.size - 2), Charsets.UTF_8))
                0x03 -> obj.put("canonicalVersion", String(raspEachItem.copyOfRange(2, raspEachItem.size - 2), Charsets.UTF_8))
                0x05 -> obj.put("startTime", BytesUtils.bytesToHexString(raspEachItem.copyOfRange(2, raspEachItem.size - 2)))
                0x06 -> obj.put("endTime", BytesUtils.bytesToHexString(raspEachItem.copyOfRange(2, raspEachItem.size - 2)))
                0x07 -> obj.put("cardNum", String(raspEachItem.copyOfRange(2, raspEachItem.size - 2), Charsets.UTF_8))
            }
        }

        // 第四步：按需读取 EF06 记录
        if (readEf06) {

            val resSelectEF06 = BytesUtils.hexStringToBytes("00A4020002EF06")
            val raspSelectEF06 = tf.transceive(isoDep!!, resSelectEF06)

            // A failed EF06 selection skips the whole EF06 loop without touching what EF05 already
            // wrote.
            if (isResponseOk(raspSelectEF06)) {

                for (str in ef06Cmds) {
                    val eachItem = BytesUtils.hexStringToBytes(str)
                    val raspEachItem = tf.transceive(isoDep!!, eachItem)

                    if (raspEachItem == null || !isResponseOk(raspEachItem)) continue

                    // 记录内容会被解码，但不写入结果
                    when (raspEachItem[0].toInt()) {
                        0x08 -> String(raspEachItem.copyOfRange(2, raspEachItem.size - 2), Charsets.UTF_8)
                        0x09 -> String(raspEachItem.copyOfRange(2, raspEachItem.size - 2), Charsets.UTF_8)
                        0x0A -> String(raspEachItem.copyOfRange(2, raspEachItem.size - 2), Charsets.UTF_8)
                        0x0B -> BytesUtils.bytesToHexString(raspEachItem.copyOfRange(2, raspEachItem.size - 2))
                        0x0D -> BytesUtils.bytesToHexString(raspEachItem.copyOfRange(2, raspEachItem.size - 2))
                    }
                }
            }
        }
    }

    /**
     * 读取卡片信息
     */
    fun readCard(isoDep1: IsoDep, rl: ReadCardListener): Boolean {
        // Stored before anything else so that parseDataGroups, called below, talks to the same
        // tag.
        isoDep = isoDep1
        val tf = NfcTransceiver

        // 选择应用
        val resHis = BytesUtils.hexStringToBytes("00A404000F7378312E73682EC9E7BBE1B1A3D5CF")
        val raspHis = tf.transceive(isoDep1, resHis)

        // 解析历史字节
        // An NFC-B tag has no historical bytes, which leaves the card number empty.
        val atrBytes = isoDep1.historicalBytes ?: ByteArray(0)
        // With more than 12 historical bytes only the last 13 are kept; 15 bytes, for example,
        // give indices 2 to 14. Shorter arrays are used whole.
        val atrNum: String? = if (atrBytes.size > 12) {
            BytesUtils.bytesToHexString(atrBytes.copyOfRange(atrBytes.size - 13, atrBytes.size))
        } else {
            BytesUtils.bytesToHexString(atrBytes)
        }

        // A failed application selection returns false without calling the listener.
        if (!isResponseOk(raspHis)) return false

        // An empty card number is reported as a read failure but still returns true, so true only
        // means the card answered the selection.
        if (atrNum == null || atrNum.isEmpty()) {
            rl.onReadCardState(StatusCode.READCARD_FAILE.code, StatusCode.READCARD_FAILE.msg)
            return true
        }

        val obj = JSONObject()
        obj.put("atrNum", atrNum)

        // 读取记录
        parseDataGroups(obj, false)

        // EF06 is never requested here, so obj holds atrNum plus whichever EF05 records succeeded;
        // success is reported first, then the JSON with the CARD_SB code.
        rl.onReadCardState(StatusCode.READCARD_SUCCESS.code, StatusCode.READCARD_SUCCESS.msg)
        rl.onReadICCardSuccess(obj.toString(), StatusCode.CARD_SB.code)

        return true
    }

    /**
     * 判断 APDU 响应是否成功
     */
    fun isResponseOk(rasp: ByteArray?): Boolean {
        if (rasp == null) return false

        if (rasp.size >= 2) {
            // A trailing status word of 0x90 0x00 is the ISO 7816 success code.
            if (rasp[rasp.size - 2] == 0x90.toByte() && rasp[rasp.size - 1].toInt() == 0) {
                return true
            }
        }

        val hex = BytesUtils.bytesToHexString(rasp)

        // Otherwise a response counts as success when its hex text contains the same hex run that
        // ends the application selection command, whatever its status word.
        return hex.contains("0F7378312E73682EC9E7BBE1B1A3D5CF")
    }
}
