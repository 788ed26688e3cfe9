package reader.sam

import android.util.Base64

/**
 * Frames and fields of the reader protocols: lengths, checksums and the fingerprint encoding.
 */
object ApduCommand {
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
}
