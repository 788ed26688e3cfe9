package com.vallerex.local.usb_dk

import app.card.task.usb.UsbApduChannel
import com.vallerex.local.usb.HidDevice

/**
 * The USB DK reader (0483:572B): frames of UsbApduChannel ([length][00][type][data] out;
 * [length][frames to follow][type][SW1 SW2][data] back), over the channel this device opens.
 */
class UsbHidDevicedk private constructor() : HidDevice(0x0483, 0x572B) {
    companion object {
        private val instance = UsbHidDevicedk()

        @JvmStatic
        fun getInstance(): UsbHidDevicedk = instance
    }

    @Volatile
    private var pendingApdu: ByteArray? = null

    /** UsbApduChannel on this reader's connection and endpoints. */
    private val channel: UsbApduChannel
        get() = UsbApduChannel.instance.also {
            it.connection = connection
            it.inEndpoint = inEndpoint
            it.outEndpoint = outEndpoint
        }

    /** A frame as the reader takes it: [length][00 6F][data]. */
    fun pushDataFormat(data: ByteArray): ByteArray = channel.wrapApdu(data)

    fun usbWriteMsg(data: ByteArray): Int? = write(data)

    fun usbReadMsg(len: Int, timeout: Int = 1000): ByteArray? = read(len, timeout)

    fun usbReadOtherMsg() = drain()

    /** Sends an APDU to the card; its answer is read by usbReadDKMsg or usbReadMsg2. */
    fun usbWriteDKAPDUMsg(apdu: ByteArray) {
        pendingApdu = channel.wrapApdu(apdu)
    }

    /** The answer to the APDU sent (its type and data), or, with none sent, the next frame the reader sends. */
    fun usbReadDKMsg(len: Int, timeout: Int = 1000): Pair<Byte?, ByteArray?> {
        val apdu = pendingApdu
        pendingApdu = null
        return if (apdu != null) channel.transceive(apdu, timeout) else channel.parseResponse(read(len, timeout))
    }

    /** The data of the answer to the APDU sent, which must be len bytes. */
    fun usbReadMsg2(len: Int): ByteArray? = usbReadDKMsg(64).second?.takeIf { it.size == len }
}
