package com.vallerex.local.usb_xzkj

import app.readcard.usb.UsbXzkjCommands
import com.vallerex.local.usb.HidDevice
import reader.sam.ApduCommand

/**
 * The XZKJ USB reader (0483:3022): commands framed AA, length, command, XOR check; answers framed
 * AA, a 2-byte length, the body (command, status 00 for success, data) and its XOR check, over as
 * many 64-byte reports as they fill.
 */
class UsbHidDeviceXZKJ private constructor() : HidDevice(0x0483, 0x3022) {
    companion object {
        private val instance = UsbHidDeviceXZKJ()

        @JvmStatic
        fun getInstance(): UsbHidDeviceXZKJ = instance
    }

    fun pushDataFormat(cmd: ByteArray): ByteArray =
        byteArrayOf(0xAA.toByte(), cmd.size.toByte()) + cmd + ApduCommand.xorChecksum(cmd)

    fun usbWriteMsg(frame: ByteArray): Int? = write(frame)

    fun usbReadOtherMsg() = drain()

    /** The body of the next answer whose check holds, or null. */
    fun readFrame(timeout: Int): ByteArray? {
        var frame = read(64, timeout) ?: return null
        if (frame.size < 4 || frame[0] != 0xAA.toByte()) return null
        val length = ((frame[1].toInt() and 0xFF) shl 8) or (frame[2].toInt() and 0xFF)
        while (frame.size < length + 4) frame += read(64, timeout) ?: return null
        val body = frame.copyOfRange(3, 3 + length)
        return body.takeIf { ApduCommand.xorChecksum(it) == frame[3 + length] }
    }

    /** A command's data when the reader answers it with status 00. */
    fun request(cmd: ByteArray, timeout: Int): ByteArray? {
        write(pushDataFormat(cmd)) ?: return null
        val body = readFrame(timeout) ?: return null
        return if (body.size >= 2 && body[0] == cmd[0] && body[1].toInt() == 0) body.copyOfRange(2, body.size) else null
    }

    /** The 8-byte UID the reader answers to findCardCmd, or null when no card is there. */
    fun usbReadUidMsg(len: Int): ByteArray? {
        val body = readFrame(500) ?: return null
        return if (body.size == 10 && body[0] == UsbXzkjCommands.findCardCmd[0] && body[1].toInt() == 0) body.copyOfRange(2, 10) else null
    }
}
