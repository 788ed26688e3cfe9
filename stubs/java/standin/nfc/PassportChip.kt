// Stand-in for an e-passport chip (a device): ICAO 9303 Basic Access Control with the access key
// from its MRZ (document number, birth and expiry dates), 3DES secure messaging, and its DG1 (the
// MRZ) to SELECT and READ BINARY.
package standin.nfc

import android.os.Bundle
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import net.sf.scuba.data.Gender
import org.jmrtd.BACKey
import org.jmrtd.Util
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.MRZInfo

class PassportChip(uid: ByteArray, val mrz: MRZInfo) : SimulatedTag(uid) {
    override val techs = intArrayOf(NFC_A, ISO_DEP)
    override val techExtras = arrayOf<Bundle?>(nfcAExtras(0x20), isoDepExtras(ByteArray(0)))

    private val seed = BACKey(mrz.documentNumber, mrz.dateOfBirth, mrz.dateOfExpiry).key
    private val kEnc = Util.deriveKey(seed, Util.ENC_MODE)
    private val kMac = Util.deriveKey(seed, Util.MAC_MODE)
    private val files = mapOf(0x0101 to DG1File(mrz).encoded)

    private var rndIcc = ByteArray(8)
    private var ksEnc: SecretKey? = null
    private var ksMac: SecretKey? = null
    private var ssc = ByteArray(8)
    private var selected: ByteArray? = null

    override fun answer(command: ByteArray): ByteArray {
        if (command.size < 4) return sw(0x67, 0x00)
        if (command[0].toInt() and 0x0C == 0x0C) return secure(command)
        val hex = command.joinToString("") { String.format("%02X", it) }
        return when {
            hex.startsWith("00A4040C07A0000002471001") -> {
                ksEnc = null
                SW_OK
            }
            hex == "0084000008" -> SecureRandom().generateSeed(8).also { rndIcc = it } + SW_OK
            hex.startsWith("0082000028") && command.size >= 45 -> mutualAuthenticate(command.copyOfRange(5, 45))
            else -> sw(0x69, 0x82)
        }
    }

    private fun mutualAuthenticate(data: ByteArray): ByteArray {
        val eIfd = data.copyOfRange(0, 32)
        if (!mac(kMac, eIfd).contentEquals(data.copyOfRange(32, 40))) return sw(0x63, 0x00)
        val s = crypt(Cipher.DECRYPT_MODE, kEnc, eIfd)
        if (!s.copyOfRange(8, 16).contentEquals(rndIcc)) return sw(0x63, 0x00)
        val rndIfd = s.copyOfRange(0, 8)
        val kIcc = SecureRandom().generateSeed(16)
        val eIcc = crypt(Cipher.ENCRYPT_MODE, kEnc, rndIcc + rndIfd + kIcc)
        val keySeed = ByteArray(16) { (s[16 + it].toInt() xor kIcc[it].toInt()).toByte() }
        ksEnc = Util.deriveKey(keySeed, Util.ENC_MODE)
        ksMac = Util.deriveKey(keySeed, Util.MAC_MODE)
        ssc = rndIcc.copyOfRange(4, 8) + rndIfd.copyOfRange(4, 8)
        return eIcc + mac(kMac, eIcc) + SW_OK
    }

    /** An SM command: checks its MAC, runs the command inside, answers it wrapped the same way. */
    private fun secure(command: ByteArray): ByteArray {
        val enc = ksEnc ?: return sw(0x69, 0x88)
        val macKey = ksMac!!
        val lc = if (command.size > 5) command[4].toInt() and 0xFF else 0
        val body = command.copyOfRange(5, 5 + lc)
        var do87 = ByteArray(0)
        var do97 = ByteArray(0)
        var do8e = ByteArray(0)
        var i = 0
        while (i < body.size) {
            val tag = body[i].toInt() and 0xFF
            var len = body[i + 1].toInt() and 0xFF
            var start = i + 2
            if (len == 0x81) { len = body[i + 2].toInt() and 0xFF; start++ }
            val whole = body.copyOfRange(i, start + len)
            when (tag) {
                0x87 -> do87 = whole
                0x97 -> do97 = whole
                0x8E -> do8e = body.copyOfRange(start, start + len)
            }
            i = start + len
        }
        increment()
        val header = byteArrayOf(command[0], command[1], command[2], command[3])
        if (!mac(macKey, ssc + Util.pad(header, 8) + do87 + do97).contentEquals(do8e)) { ksEnc = null; return sw(0x69, 0x88) }
        val data = if (do87.isEmpty()) ByteArray(0) else Util.unpad(crypt(Cipher.DECRYPT_MODE, enc, do87.copyOfRange(headerLength(do87) + 1, do87.size)))
        val le = if (do97.size == 3) (do97[2].toInt() and 0xFF).let { if (it == 0) 256 else it } else 0
        val (payload, status) = plain(command[1].toInt() and 0xFF, command[2], command[3], data, le)
        increment()
        var out87 = ByteArray(0)
        if (payload.isNotEmpty()) {
            val cipher = byteArrayOf(0x01) + crypt(Cipher.ENCRYPT_MODE, enc, Util.pad(payload, 8))
            out87 = byteArrayOf(0x87.toByte()) + length(cipher.size) + cipher
        }
        val out99 = byteArrayOf(0x99.toByte(), 0x02) + status
        return out87 + out99 + byteArrayOf(0x8E.toByte(), 0x08) + mac(macKey, ssc + out87 + out99) + SW_OK
    }

    private fun plain(ins: Int, p1: Byte, p2: Byte, data: ByteArray, le: Int): Pair<ByteArray, ByteArray> = when (ins) {
        0xA4 -> {
            val fid = if (data.size == 2) ((data[0].toInt() and 0xFF) shl 8) or (data[1].toInt() and 0xFF) else -1
            selected = files[fid]
            ByteArray(0) to (if (selected != null) SW_OK else sw(0x6A, 0x82))
        }
        0xB0 -> {
            val file = selected
            // P1's top bit is masked off and read as part of the offset. Under ISO 7816-4, a set
            // top bit in READ BINARY names a short file identifier to select, which this stub
            // never does. Here such a read lands at offset (SFI << 8) + P2 of the file already
            // selected, or gets 6B 00.
            val offset = ((p1.toInt() and 0x7F) shl 8) or (p2.toInt() and 0xFF)
            if (file == null) ByteArray(0) to sw(0x69, 0x86)
            else if (offset >= file.size) ByteArray(0) to sw(0x6B, 0x00)
            else file.copyOfRange(offset, minOf(file.size, offset + le)) to SW_OK
        }
        else -> ByteArray(0) to sw(0x6D, 0x00)
    }

    private fun headerLength(tlv: ByteArray) = if ((tlv[1].toInt() and 0xFF) == 0x81) 3 else 2

    private fun length(n: Int) = if (n < 0x80) byteArrayOf(n.toByte()) else byteArrayOf(0x81.toByte(), n.toByte())

    private fun increment() {
        for (k in 7 downTo 0) {
            ssc[k] = (ssc[k] + 1).toByte()
            if (ssc[k].toInt() != 0) break
        }
    }

    private fun crypt(mode: Int, key: SecretKey, data: ByteArray): ByteArray =
        Cipher.getInstance("DESede/CBC/NoPadding").apply { init(mode, key, IvParameterSpec(ByteArray(8))) }.doFinal(data)

    private fun mac(key: SecretKey, data: ByteArray): ByteArray = Util.getMac("ISO9797Alg3Mac", key).doFinal(Util.pad(data, 8))

    companion object {
        /** A TD3 passport's MRZ data; dates yyMMdd. */
        fun mrz(documentNumber: String, primary: String, secondary: String, nationality: String, birth: String,
                gender: Gender, expiry: String) =
            MRZInfo("P", nationality, primary, secondary, documentNumber, nationality, birth, gender, expiry, "")
    }
}
