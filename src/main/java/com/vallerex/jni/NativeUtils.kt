package com.vallerex.jni

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * What the SDK's native library did, written in Kotlin: the TEA encoding of card data for the
 * decode server, the login signature, and the licence-key check.
 */
object NativeUtils {
    /** The request key the decode server shares. */
    private val TEA_KEY = intArrayOf(0x5A4B3C2D, 0x1E0F7A6B, 0x3C2D1E0F, 0x7A6B5A4B)
    private const val DELTA = -0x61c88647

    /**
     * TEA (32 rounds, ECB) over a 4-byte big-endian length, the data and zero padding to a
     * multiple of 8 bytes.
     */
    fun EncodeTea(data: ByteArray): ByteArray {
        val plain = ByteArray(((data.size + 4 + 7) / 8) * 8)
        plain[0] = (data.size ushr 24).toByte()
        plain[1] = (data.size ushr 16).toByte()
        plain[2] = (data.size ushr 8).toByte()
        plain[3] = data.size.toByte()
        System.arraycopy(data, 0, plain, 4, data.size)
        for (off in plain.indices step 8) {
            var v0 = readInt(plain, off)
            var v1 = readInt(plain, off + 4)
            var sum = 0
            repeat(32) {
                sum += DELTA
                v0 += ((v1 shl 4) + TEA_KEY[0]) xor (v1 + sum) xor ((v1 ushr 5) + TEA_KEY[1])
                v1 += ((v0 shl 4) + TEA_KEY[2]) xor (v0 + sum) xor ((v0 ushr 5) + TEA_KEY[3])
            }
            writeInt(plain, off, v0)
            writeInt(plain, off + 4, v1)
        }
        return plain
    }

    /**
     * Whether a licence key is installed. The key lived in the native library, which this build
     * does not have, so the licensed features (signed login, asynchronous decoding) stay off.
     */
    fun isKey(): Boolean = false

    /** HMAC-SHA256 of the timestamp under the app key, as hex. */
    fun sign(appKey: String, timeStamp: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(appKey.toByteArray(), "HmacSHA256"))
        return mac.doFinal(timeStamp.toByteArray()).joinToString("") { String.format("%02x", it) }
    }

    private fun readInt(b: ByteArray, off: Int): Int =
        ((b[off].toInt() and 0xFF) shl 24) or ((b[off + 1].toInt() and 0xFF) shl 16) or
                ((b[off + 2].toInt() and 0xFF) shl 8) or (b[off + 3].toInt() and 0xFF)

    private fun writeInt(b: ByteArray, off: Int, v: Int) {
        b[off] = (v ushr 24).toByte()
        b[off + 1] = (v ushr 16).toByte()
        b[off + 2] = (v ushr 8).toByte()
        b[off + 3] = v.toByte()
    }
}
