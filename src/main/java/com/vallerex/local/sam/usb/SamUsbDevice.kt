package com.vallerex.local.sam.usb

import android.content.Context
import android.hardware.usb.UsbDevice
import com.vallerex.listener.InitListener
import com.vallerex.local.usb.HidDevice
import reader.sam.ApduCommand

/**
 * The USB ID-card SAM reader (0400:C35A): SAM frames ("AA AA AA 96 69", length, command) in
 * 64-byte reports, whole SAM frames back; APDUs reach the card through the SAM's pass-through.
 */
class SamUsbDevice private constructor() : HidDevice(0x0400, 0xC35A) {
    companion object {
        @JvmField
        val init = SamUsbDevice()

        @JvmStatic
        fun getInit(): SamUsbDevice = init
    }

    fun initDevice(context: Context, initListener: InitListener) = initDevice(context, "", initListener)

    fun getUsbDevice(context: Context): UsbDevice? = findDevice(context)

    fun write(cmd: ByteArray, len: Int): Int? = write(cmd.copyOf(len))

    /** The SAM's next answer frame, or an empty array when none comes in time. */
    fun readSAM(len: Int, timeoutMs: Int): ByteArray {
        var frame = read(64, timeoutMs) ?: return ByteArray(0)
        while (!ApduCommand.isWholeFrame(frame) && frame.size < len) frame += read(64, timeoutMs) ?: return ByteArray(0)
        return frame
    }

    fun sendAndReadSAM(cmd: ByteArray, len: Int, timeoutMs: Int): ByteArray {
        write(cmd) ?: return ByteArray(0)
        return readSAM(len, timeoutMs)
    }

    /** The card's answer to an APDU (data and status word), or null. */
    fun sendAPDUWithReturn(apdu: ByteArray, timeoutMs: Int = 1000): ByteArray? {
        val frame = sendAndReadSAM(ApduCommand.wrap(ApduCommand.APDU_PASS_THROUGH + apdu), 4096, timeoutMs)
        return if (frame.size > 11 && frame[9] == 0x90.toByte()) frame.copyOfRange(10, frame.size - 1) else null
    }

    fun close() = closeUsb()
}
