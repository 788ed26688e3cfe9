package reader.sam

import android.os.SystemClock
import android.util.Base64
import com.vallerex.bean.IdCardData
import com.vallerex.enums.StatusCode
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.ImageUtil

/**
 * Frames and fields of the reader protocols: lengths, checksums, the fingerprint encoding, and the
 * ID-card SAM module's frames ("AA AA AA 96 69", 2-byte length, command or status SW1 SW2 SW3 at
 * [7..9], data, XOR check of the bytes from the length on).
 */
object ApduCommand {
    private val PREAMBLE = byteArrayOf(0xAA.toByte(), 0xAA.toByte(), 0xAA.toByte(), 0x96.toByte(), 0x69)

    /** A length as two big-endian bytes. */
    fun encodeLength(len: Int): ByteArray = byteArrayOf((len shr 8).toByte(), len.toByte())

    /** XOR of all bytes. */
    fun xorChecksum(data: ByteArray): Byte {
        var x = 0
        for (b in data) x = x xor b.toInt()
        return x.toByte()
    }

    /** The card's fingerprint block as the text the app hands on (Base64). */
    fun encodeFingerprint(fingerPrint: ByteArray): String = Base64.encodeToString(fingerPrint, Base64.NO_WRAP)

    /** A SAM command frame for the command bytes. */
    fun wrap(body: ByteArray): ByteArray {
        val lenAndBody = encodeLength(body.size + 1) + body
        return PREAMBLE + lenAndBody + xorChecksum(lenAndBody)
    }

    /** Whether the bytes hold a whole SAM frame. */
    fun isWholeFrame(bytes: ByteArray): Boolean =
        bytes.size >= 7 && bytes.size >= 7 + frameLength(bytes)

    /** The length field of a SAM frame (bytes 5 and 6): the command or data, and the check. */
    private fun frameLength(frame: ByteArray) = ((frame[5].toInt() and 0xFF) shl 8) or (frame[6].toInt() and 0xFF)

    fun toHex(bytes: ByteArray): String = BytesUtils.bytesToHexString(bytes)

    /** SAM state and identity: answers 90, then 05 00 and the module's kind (0x21: wants its SAM code). */
    val GET_READER_STATUS = wrap(byteArrayOf(0x12, 0xFF.toByte()))
    /** Find a card: 9F when one is there. */
    val FIND_CARD = wrap(byteArrayOf(0x20, 0x01))
    val CHECK_CARD = FIND_CARD
    /** Select the card found: 90. */
    val SELECT_CARD = wrap(byteArrayOf(0x20, 0x02))
    /** Read the card's text and photo: 90, then their lengths and the data. */
    val READ_CARD = wrap(byteArrayOf(0x30, 0x01))
    /** Read the text, photo and fingerprint. */
    val READ_CARD_FINGER = wrap(byteArrayOf(0x30, 0x10))
    /** Which contactless card is on the reader: F0, then 3 ID card, 1 CPU (bank) card, A1 passport. */
    val CARD_STATUS = wrap(byteArrayOf(0x20, 0x0F))
    /** An APDU to the contactless card (prefix of the pass-through command). */
    val APDU_PASS_THROUGH = byteArrayOf(0x80.toByte(), 0x01)
    /** Selects the e-passport application (90 00 when a passport answers). */
    val READ_CARD_DATA: ByteArray = BytesUtils.hexStringToBytes("00A4040C07A0000002471001")
    /**
     * Which card lies on the multi-card SAM reader: 90 and the kind (1 CPU card, 2 ID card, 3 IC
     * card or 4 M1 card, these two with the UID's length and the UID), or 80 when there is none.
     */
    val cmdSearch = wrap(byteArrayOf(0x20, 0x0E))

    /** Whether the bytes hold a whole SAM frame whose check byte is right. */
    fun isResponseOk(frame: ByteArray): Boolean {
        if (!isWholeFrame(frame)) return false
        val end = 7 + frameLength(frame)
        return xorChecksum(frame.copyOfRange(5, end - 1)) == frame[end - 1]
    }

    /**
     * A whole, checked answer frame as (status, data), or null: the BLE reader's frames carry no
     * status bytes, only the data between the length and the check.
     */
    fun parseResponse(frame: ByteArray): Pair<ByteArray, ByteArray>? =
        if (isResponseOk(frame)) Pair(ByteArray(0), frame.copyOfRange(7, 6 + frameLength(frame))) else null

    /** The SAM's number from its status answer (90 05 00, its kind, then the number). */
    fun parseSamInfo(frame: ByteArray): String =
        if (isResponseOk(frame) && frame.size > 14) toHex(frame.copyOfRange(13, frame.size - 1)) else ""

    /** The finger positions of the ID card's fingerprint data (codes 11 to 20). */
    object fingerprint {
        private val POSITIONS = listOf("右手拇指", "右手食指", "右手中指", "右手环指", "右手小指",
            "左手拇指", "左手食指", "左手中指", "左手环指", "左手小指")

        /** The position's name, or "" for a code that names no finger. */
        fun encode(fp: Byte): String = POSITIONS.getOrElse(fp - 11) { "" }
    }

    /** The card from a SAM read answer: text (UCS-2), photo and, after 30 10, fingerprint. */
    fun parseIdCard(frame: ByteArray, startTime: Long): IdCardData? {
        if (frame.size < 15 || frame[9] != 0x90.toByte()) return null
        fun len(at: Int) = ((frame[at].toInt() and 0xFF) shl 8) or (frame[at + 1].toInt() and 0xFF)
        val textLen = len(10)
        val photoLen = len(12)
        val withFinger = frame.size - 1 > 14 + textLen + photoLen
        val fpLen = if (withFinger) len(14) else 0
        val start = if (withFinger) 16 else 14
        if (textLen < 256 || start + textLen + photoLen + fpLen > frame.size - 1) return null
        val text = String(frame, start, 256, Charsets.UTF_16LE)
        fun field(from: Int, n: Int) = text.substring(from, from + n).trim()
        return IdCardData().apply {
            name = field(0, 15)
            sex = SEXES[field(15, 1)] ?: field(15, 1)
            nation = NATIONS[field(16, 2)] ?: field(16, 2)
            birthday = field(18, 8)
            address = field(26, 35)
            id = field(61, 18)
            issue = field(79, 15)
            startDate = field(94, 8)
            endDate = field(102, 8)
            type = StatusCode.CARD_IDCARD.code
            image = Base64.encodeToString(frame, start + textLen, photoLen, Base64.NO_WRAP)
            bitmap = ImageUtil.getBitmap(image)
            fingerPrint = frame.copyOfRange(start + textLen + photoLen, start + textLen + photoLen + fpLen)
            distime = SystemClock.elapsedRealtime() - startTime
        }
    }

    /** The card's nation codes (GB 3304: 01 to 56, 97 and 98) and their names. */
    val NATIONS: Map<String, String> = ("汉 蒙古 回 藏 维吾尔 苗 彝 壮 布依 朝鲜 满 侗 瑶 白 土家 哈尼 哈萨克 傣 黎 傈僳 佤 畲 高山 " +
        "拉祜 水 东乡 纳西 景颇 柯尔克孜 土 达斡尔 仫佬 羌 布朗 撒拉 毛南 仡佬 锡伯 阿昌 普米 塔吉克 怒 乌孜别克 俄罗斯 鄂温克 " +
        "德昂 保安 裕固 京 塔塔尔 独龙 鄂伦春 赫哲 门巴 珞巴 基诺").split(" ").mapIndexed { i, name -> "%02d".format(i + 1) to name }
        .toMap() + mapOf("97" to "其他", "98" to "外国血统中国籍人士")

    /** The card's sex codes (GB/T 2261.1) and their names. */
    val SEXES = mapOf("0" to "未知", "1" to "男", "2" to "女", "9" to "未说明")
}
