package com.vallerex.local.usb

import com.vallerex.constants.LocalCmd
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.LogUtils

/**
 * The USB HID reader board (C216:0102): the board commands of LocalCmd in 64-byte reports, the
 * board's answers in reports back (long ones over several), and APDUs passed through to the card
 * (1B, length, APDU; answered 1B 00, a 2-byte length, the card's answer).
 */
class UsbHidDevice private constructor() : HidDevice(0xC216, 0x0102) {
    companion object {
        @JvmField
        val instance = UsbHidDevice()

        @JvmStatic
        fun getInstance(): UsbHidDevice = instance

        private const val APDU: Byte = 0x1B
    }

    /** Writes one command; null when no reader is open or the write fails. */
    fun usbWriteMsg(data: ByteArray): Int? = write(data)

    fun usbWriteMsg(data: ByteArray, len: Int): Int? = write(data.copyOf(len))

    /** The next report, or null when none comes within a second. */
    fun usbReadMsg(len: Int): ByteArray? = read(len, 1000)

    /** Drops the answers left unread. */
    fun usbReadOtherMsg() = drain()

    /** The board's acknowledgement of a command. */
    fun usbReadFirstMsg(len: Int): ByteArray? = read(len, 100)

    /** A card-found report (first byte that of CMD_AutoScan_ID_OK), or null when none is waiting. */
    fun usbReadFindCardMsg(len: Int): ByteArray? =
        read(len, 50)?.takeIf { it[0] == LocalCmd.CMD_AutoScan_ID_OK[0] }

    /** The answer to Cmd_Uid (19 00 and the UID), or null when the card gives none. */
    fun usbReadUidMsg(len: Int): ByteArray? =
        read(len, 500)?.takeIf { it.size >= 10 && it[0] == LocalCmd.Cmd_Uid[0] && it[1].toInt() == 0 }

    /** A command whose answer fills several reports: the first length bytes of them, or null. */
    fun request(cmd: ByteArray, length: Int): ByteArray? {
        write(cmd) ?: return null
        var answer = ByteArray(0)
        while (answer.size < length) {
            val report = read(64, 1000) ?: return null
            // A short first report is the board's refusal (its command byte and 01).
            if (answer.isEmpty() && report.size < 64 && report.size < length) return report
            answer += report
        }
        return answer.copyOf(length)
    }

    fun sendAPDU(apdu: ByteArray) {
        write(byteArrayOf(APDU, apdu.size.toByte()) + apdu)
    }

    /** The card's answer (data and status word) to the APDU sent, or null. */
    fun readAPDUData(timeout: Int = 1000, showLog: Boolean = true): ByteArray? {
        var report = read(64, timeout) ?: return null
        if (report.size < 4 || report[0] != APDU || report[1].toInt() != 0) return null
        val length = ((report[2].toInt() and 0xFF) shl 8) or (report[3].toInt() and 0xFF)
        var answer = report.copyOfRange(4, report.size)
        while (answer.size < length) {
            report = read(64, timeout) ?: return null
            answer += report
        }
        return answer.copyOf(length).also { if (showLog) LogUtils.i("readcard", "APDU返回：" + BytesUtils.bytesToHexString(it)) }
    }

    fun sendAPDUWithReturn(apdu: ByteArray, timeout: Int): ByteArray? {
        sendAPDU(apdu)
        return readAPDUData(timeout)
    }
}
