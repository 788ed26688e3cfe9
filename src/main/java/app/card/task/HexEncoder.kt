package app.card.task

import app.card.task.usb.UsbApduChannel
import com.vallerex.serial.SerialManager

/**
 * The serial DK reader's APDU channel: APDUs go out in the reader's frame ([length][00 6F][APDU])
 * and its answers are parsed as UsbApduChannel parses them, over the serial port.
 */
class HexEncoder private constructor() {
    private val serial = SerialManager()

    fun serialManager(): SerialManager = serial

    fun transceive(cmd: ByteArray): Pair<Byte?, ByteArray?> =
        UsbApduChannel.instance.parseResponse(serial.request(UsbApduChannel.instance.wrapApdu(cmd), 3000) {
            it.isNotEmpty() && it.size >= (it[0].toInt() and 0xFF) + 1
        })

    companion object {
        private val instance = HexEncoder()

        fun instance(): HexEncoder = instance
    }
}
