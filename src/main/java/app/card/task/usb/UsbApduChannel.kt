/*
 * Frames APDUs for a USB bulk connection and unpacks the replies. A single shared instance holds
 * the connection and both endpoints, and these must be set before transceive can do anything. With
 * no connection, the write is skipped and the read yields null, so the result is (null, null).
 * wrapApdu builds an outgoing frame with a length prefix, while transceive sends its bytes exactly
 * as given. Replies arrive as 64-byte frames: a single frame goes to parseResponse, and several
 * frames are concatenated.
 */
package app.card.task.usb

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import com.vallerex.utils.BytesUtils
import java.io.ByteArrayOutputStream

/**
 * 帧格式处理器
 */
class UsbApduChannel {
    var connection: UsbDeviceConnection? = null
    var inEndpoint: UsbEndpoint? = null
    var outEndpoint: UsbEndpoint? = null
    val header: ByteArray = byteArrayOf(0x00, 0x6F)

    /**
     * The prefix is the hex length of header plus APDU. Example: a 5-byte APDU gives length 7, so
     * "7" is padded to "07", followed by 00 6F and the APDU. A length of 300 gives "12c", padded
     * to "012c", which becomes two length bytes. Empty input returns an empty array.
     */
    fun wrapApdu(apduByteArray: ByteArray): ByteArray {
        if (apduByteArray.isEmpty()) {
            return ByteArray(0)
        }
        val length = apduByteArray.size + header.size
        val hexString = Integer.toHexString(length)
        return if (length < 256) {
            var paddedHexString = hexString
            if (hexString.length < 2) {
                paddedHexString = "0$hexString"
            }
            BytesUtils.hexStringToBytes(paddedHexString) + header + apduByteArray
        } else {
            var paddedHexString = hexString
            if (hexString.length < 4) {
                paddedHexString = "0$hexString"
            }
            BytesUtils.hexStringToBytes(paddedHexString) + header + apduByteArray
        }
    }

    companion object {
        private val lazyHolder = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            UsbApduChannel()
        }

        val instance: UsbApduChannel
            get() = lazyHolder.value
    }

    fun readFrame(length: Int, timeout: Int): ByteArray? {
        val buffer = ByteArray(length)
        // A null connection counts as failure. Otherwise the full buffer is returned even if fewer
        // bytes arrived, so any unfilled tail stays zero.
        val ret = connection?.bulkTransfer(inEndpoint, buffer, buffer.size, timeout) ?: -1
        if (ret == -1) return null
        return buffer
    }

    fun transceive(
        bytes: ByteArray,
        timeoutMillis: Int = 3000
    ): Pair<Byte?, ByteArray?> {
        val responseBuffer = ByteArrayOutputStream()

        return try {
            connection?.bulkTransfer(outEndpoint, bytes, bytes.size, 400)

            // readFrame yields either 64 bytes or null, so the short branch only handles a failed
            // read.
            var newReadFrame = readFrame(64, timeoutMillis) ?: byteArrayOf()

            return if (newReadFrame.isEmpty() || newReadFrame.size < 5) {
                parseResponse(newReadFrame)
            } else {

                // A zero here means the whole reply fits in this frame.
                val hasNext = newReadFrame[1].toInt()
                if (hasNext == 0) {

                    parseResponse(newReadFrame)
                } else {
                    // byte 1 counts the frames that still follow
                    var isNext = newReadFrame[1]
                    var next = 0
                    var index = 0
                    // Only the first frame's counter is used; byte 1 of later frames is ignored.
                    // Example with a counter of 2: the first frame adds bytes 5 to 63, the next
                    // adds bytes 2 to 63, and the last adds bytes 2 up to its own length byte. The
                    // counter then goes negative and the loop ends. A negative starting counter
                    // skips the loop and yields an empty payload.
                    while (isNext >= next) {

                        if (index == 0) {
                            responseBuffer.write(newReadFrame.copyOfRange(5, 64))

                        } else if (isNext == 0.toByte()) {
                            responseBuffer.write(newReadFrame.copyOfRange(2, newReadFrame[0] + 1))
                        } else if (isNext > 0) {

                            responseBuffer.write(newReadFrame.copyOfRange(2, 64))
                        }
                        isNext--
                        index++
                        if (isNext < 0) {
                            break
                        }
                        newReadFrame =
                            readFrame(64, timeoutMillis) ?: byteArrayOf()

                    }
                    // Multi-frame results always report type 0x70 and skip the status-word check
                    // that parseResponse applies.
                    return Pair(
                        0x70.toByte(),
                        responseBuffer.toByteArray()
                    )
                }

            }

        } catch (e: Exception) {
            // Any exception, such as a length byte out of range in the last frame, yields (null,
            // null).
            parseResponse(null)
        }
    }


    /**
     * Frame layout: byte 0 counts the bytes after it and is read unsigned, byte 2 is the type, and
     * bytes 3 and 4 are the status word, which must be 90 00. Example: a length byte of 7 gives 3
     * payload bytes, bytes 5 to 7. A length of 4 or less returns the type with 90 00 as the
     * payload.
     */
    fun parseResponse(bs: ByteArray?): Pair<Byte?, ByteArray?> {
        val pair = Pair<Byte?, ByteArray?>(null, null)
        try {
            if (bs == null || bs.size < 5) {
                return pair
            }


            val sw1 = bs[3]
            val sw2 = bs[4]

            val headerLength =
                bs[0].toInt().let { if (it >= 0) it else it + 256 }
            val type = bs[2]
            if (sw1 != 0x90.toByte() || sw2 != 0x00.toByte()) {
                BytesUtils.bytesToHexString(byteArrayOf(sw1, sw2))
                return pair
            }
            val length = headerLength - 4
            if (length <= 0) {
                return Pair(type, byteArrayOf(0x90.toByte(), 0x00))
            } else if (type == 0x70.toByte()) {

                var responsePayload = byteArrayOf()
                if (length > 0) {
                    responsePayload = bs.copyOfRange(5, headerLength + 1)
                } else {
                    responsePayload = byteArrayOf(0x90.toByte(), 0x00)
                }
                return Pair(type, responsePayload)
            }

            // A length byte that points past the end of the frame throws and falls back to (null,
            // null).
            val responsePayload = bs.copyOfRange(5, headerLength + 1)
            return Pair(type, responsePayload)
        } catch (e: Exception) {
            e.message
        }

        return pair
    }

}
