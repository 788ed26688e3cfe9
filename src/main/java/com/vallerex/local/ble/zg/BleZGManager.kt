/*
 * Exchanges framed commands with a Bluetooth reader over ChannelInstance.channel. To send,
 * sendAPDUWithReturn calls sendCCAPDUData, which wraps the bytes with ApduCommand, and sendData
 * then drains stale input, clears the shared receiveBuffer and writes. To receive, receiveCCData
 * polls the channel into receiveBuffer, parses frames with ApduCommand.parseResponse and gathers
 * APDU payload chunks until the declared total length arrives. receiveBuffer lives in the
 * companion object and is shared by every call, so send and receive sequences must not interleave
 * across threads.
 */
package com.vallerex.local.ble.zg

import android.os.SystemClock
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.LogUtils
import com.siecom.framework.channel.ChannelInstance
import com.siecom.framework.device.SiecomDevice
import reader.sam.ApduCommand
import java.io.ByteArrayOutputStream
import java.util.Arrays

class BleZGManager private constructor(){

    companion object{
        val init: BleZGManager
            get() = instanceLazy.value
        /**
         * The first read of init creates the single instance under a lock, and later reads return
         * the same object.
         */
        private val instanceLazy: Lazy<BleZGManager> =
            lazy(
                LazyThreadSafetyMode.SYNCHRONIZED
            ) { BleZGManager() }
        /**
         * Holds bytes that have been read but not yet consumed as a frame. It persists between
         * receiveCCData calls and is cleared only by sendData.
         */
        private val receiveBuffer = ByteArrayOutputStream()
        var logTag = ""
    }

    fun disConnectBtDevice(): Boolean{
        // Any exception is swallowed, so the result is true whether or not the disconnect worked.
        try{
            SiecomDevice.disConnectBtDevice()
        }catch (e:Exception){

        }
        return true
    }

    fun stripStatusWord(bs: ByteArray): ByteArray {
        var tmp = bs
        // Examples: [11 90 00] returns [11], and [90 00] returns an empty array. [11 6A 82] and
        // any array shorter than 2 bytes are returned unchanged.
        if (tmp.size >= 2 && (tmp[tmp.size - 2] == 0x90.toByte() && tmp[tmp.size - 1] == 0x00.toByte())) { //判断结尾是否是9000
            if (tmp.size == 2) { //长度等于2说明只有状态标识，没有数据
                return ByteArray(0)
            }
            tmp = tmp.copyOfRange(0, tmp.size - 2)
        }
        return tmp
    }

    /**
     * 解析APDU响应，取出其中的数据部分
     */
    fun parseApduResponse(bytes: ByteArray, stripStatus: Boolean): ByteArray? {
        // Expected layout: byte 0 is the total length, byte 1 is the length of this chunk's data
        // plus status word, and that many bytes follow. Any exception, such as a too-short array,
        // returns null.
        try {
            // Kotlin bytes are signed, so adding 256 maps 0x80..0xFF to 128..255. For example,
            // 0xC8 reads as -56 and becomes 200.
            var allLen = bytes[0].toInt()
            if (allLen < 0) {
                allLen += 256
            }
            var dataLen = bytes[1].toInt()
            if (dataLen < 0) {
                dataLen += 256
            }
            LogUtils.e("readcard", "1--->读取APDU数据 allLen: $allLen, dataLen: $dataLen ")
            // Example: [05 03 AA 90 00] gives data [AA 90 00].
            val data = bytes.copyOfRange(2, dataLen + 2) //包含数据加状态标示
            LogUtils.w("readcard", "" + BytesUtils.bytesToHexString(data))
            return if (stripStatus) {
                stripStatusWord(data) //去除状态标识
            } else {
                data
            }
        } catch (e: Exception) {
            return null
        }
    }

    fun isConnected(): Boolean{
        return SiecomDevice.isConnected()
    }

    /**
     * @param timeout 指定时间内收齐全部数据
     */
    fun receiveCCData(
        len: Int = 256,
        timeout: Int = 1000,
        isAPDU: Boolean = true,
        statusCode: ByteArray = byteArrayOf(),
        isDelStatusCode: Boolean = true
    ): ByteArray? {
        // Loops until a complete frame is parsed or timeout ms pass. It returns the payload only
        // when the frame's status matches statusCode. A timeout, a mismatched status or an
        // exception returns null.
        try {
            val starttime = SystemClock.elapsedRealtime()
            var result = false
            val rxBuffer = ByteArray(2048) // 确保这是一个合理的值，不能太小，且readLenPerTime不能大于rxBuffer

            var receiveTmp: Pair<ByteArray, ByteArray>? = null

            val resultBuffer = ByteArrayOutputStream()
            do {
                // Checks available() first so the read does not block past the timeout.
                if (ChannelInstance.channel.available()>0) {
                    LogUtils.i(
                        logTag,
                        "available() > 0耗时 = " + (SystemClock.elapsedRealtime() - starttime)
                    )
                    val readLenPerTime: Int = ChannelInstance.channel.read(rxBuffer, 0 , rxBuffer.size)
                    LogUtils.i(logTag, "readLenPerTime = $readLenPerTime")
                    if (readLenPerTime > 0) {
                        receiveBuffer.write(rxBuffer, 0, readLenPerTime)
                    }
                }
                // Parses everything accumulated so far, including bytes left over from a previous
                // call.
                if (receiveBuffer.size() > 0) {
                    val frame = receiveBuffer.toByteArray()
                    receiveTmp = ApduCommand.parseResponse(frame)
                    // A null parse leaves the buffer untouched, and the loop reads more bytes.
                    if (receiveTmp != null) {
                        // Bytes 5 and 6 hold the big-endian payload length after a 7-byte header.
                        // For example, 0x01 and 0x02 give dataLen 258, so the frame ends at 265.
                        val lenHigh = frame[5].toInt()
                        val lenLow = frame[6].toInt()
                        val apduLen = 2 + 3 + 2 //帧头长度，数据从第7字节开始
                        val dataLen = (((lenHigh and 0xFF) shl 8) and 0XFFFF) + (lenLow and 0xFF)
                        val syncpos = apduLen + dataLen
                        //移除已解析的一帧，保留其后的数据
                        receiveBuffer.reset()
                        if (frame.size > syncpos) {
                            receiveBuffer.write(frame, syncpos, frame.size - syncpos)
                        }
                        // With the default empty statusCode, only a frame whose parsed status is
                        // empty matches. Any other status reaches the break with result still
                        // false.
                        if (Arrays.equals(receiveTmp.first, statusCode)) { //状态码
                            if (isAPDU) {
                                // The first payload byte declares the total APDU length. Because
                                // chunks keep their status bytes (stripStatus is false), those
                                // bytes also count toward this total. For example, with a total of
                                // 300, a first chunk of 250 bytes loops again, and a next chunk of
                                // 60 bytes brings the count to 310 and finishes.
                                var totalLen = receiveTmp.second[0].toInt()
                                if (totalLen < 0) totalLen += 256
                                val apduData = parseApduResponse(receiveTmp.second, false)

                                if (apduData != null) {
                                    resultBuffer.write(apduData)
                                }

                                //判断解析结果是否接收完毕，如果还没接收完，继续接收并解析
                                if (resultBuffer.size() >= totalLen) {
                                    //第二个数据，把总的所有数据加起来一次性返回
                                    receiveTmp = if (isDelStatusCode) {
                                        Pair(statusCode, stripStatusWord(resultBuffer.toByteArray()))
                                    } else {
                                        Pair(statusCode, resultBuffer.toByteArray())
                                    }
                                } else {
                                    // In a do-while, continue jumps to the timeout check, so
                                    // waiting for later chunks is still bounded by timeout.
                                    continue  //未接收完，继续接收
                                }
                                LogUtils.i(
                                    logTag,
                                    "APDU receiveData: " + BytesUtils.bytesToHexString(receiveTmp.second)
                                )
                            } else {
                                LogUtils.i(
                                    logTag,
                                    "SAM receiveData: " + BytesUtils.bytesToHexString(receiveTmp.second)
                                )
                            }
                            result = true
                        }
                        // Stops after the first parsed frame, whatever its status, unless the
                        // continue branch above was taken.
                        break
                    }
                    // Pauses briefly between attempts when buffered bytes do not yet form a frame.
                    Thread.sleep(3)
                }
            } while (SystemClock.elapsedRealtime() - starttime < timeout) //未超时
            if (receiveTmp != null && result) {
                return receiveTmp.second
            }
        } catch (e: Exception) {
            LogUtils.e(logTag, "receiveData error: " + e.message)
        }
        return null
    }

    fun receiveData(len: Int, timeout: Int = 500): ByteArray? {
        val bytesReceive = ByteArray(len)
        val readLen =
            ChannelInstance.receiveBytes(bytesReceive, len, timeout)
        // A non-positive count returns null; otherwise the array is trimmed to the bytes actually
        // received.
        return if (readLen > 0) bytesReceive.copyOfRange(0, readLen) else null
    }


    /**
     * Sends the data as a pass-through APDU and waits for the reply. A timeout, mismatched status
     * or error returns an empty array, the same as an empty payload.
     */
    fun sendAPDUWithReturn(
        data: ByteArray,
        len: Int = 256,
        timeout: Int = 500,
        isDelStatusCode: Boolean = true,
        statusCode: ByteArray = byteArrayOf()
    ): ByteArray? {
        sendCCAPDUData(data, true)
        var receiveTmp: ByteArray? = receiveCCData(len, timeout, true,statusCode,isDelStatusCode)
        if (receiveTmp == null) {
            receiveTmp = byteArrayOf()
        }
        return receiveTmp

    }

    fun sendCCAPDUData(data: ByteArray, isAPDU: Boolean = false): Int {
        // APDUs get the APDU_PASS_THROUGH prefix before wrapping, while other data is wrapped as
        // is.
        val toData: ByteArray = if (isAPDU) {
            ApduCommand.wrap(ApduCommand.APDU_PASS_THROUGH + data)
        } else {
            ApduCommand.wrap(data)
        }
        val result = sendData(toData)
        LogUtils.i(logTag, ""+BytesUtils.bytesToHexString(toData) + "   ,result=" + result)
        return result
    }

    fun sendData(data: ByteArray, size: Int = data.size): Int { //写数据到蓝牙rf
        // Reads and discards any stale bytes first, so the next receive only sees the reply to
        // this write.
        var len = ChannelInstance.channel.available()
        val starttime = SystemClock.elapsedRealtime()
        if (len > 0) {
            do {
                //读光脏数据(超过1s强制退出)
                val tmpData = ByteArray(len)
                ChannelInstance.channel.read(tmpData, 0, len)
                len = ChannelInstance.channel.available()
                LogUtils.i(logTag, ""+BytesUtils.bytesToHexString(tmpData))
                // Exits the drain loop once nothing more is available or 1000 ms have passed.
                if (!(len > 0 && SystemClock.elapsedRealtime() - starttime < 1000)) break
            } while (true)
        }
        // Drops partial frames left from earlier exchanges so receiveCCData starts parsing at the
        // new reply.
        receiveBuffer.reset()
        return ChannelInstance.channel.write(data, size)
    }
}
