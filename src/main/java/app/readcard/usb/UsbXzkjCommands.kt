package app.readcard.usb

import com.vallerex.constants.NFcCmd

/** The XZKJ reader's commands (framed by UsbHidDeviceXZKJ.pushDataFormat). */
object UsbXzkjCommands {
    /** Find a card: answered with its 8-byte UID. */
    val findCardCmd = byteArrayOf(0x31)

    /** An APDU to the card follows; answered with the card's answer. */
    val header = byteArrayOf(0x33)

    /** The internal authentication APDU sent after header. */
    val footer: ByteArray = NFcCmd.CMD_InternalAuthentic

    val voiceCmd = byteArrayOf(0x35)

    /** By step: 0 the card's DN; 3..6 files 11, 12, 13 and 21 whole. */
    val commands: Array<ByteArray> = arrayOf(
        byteArrayOf(0x32), ByteArray(0), ByteArray(0),
        byteArrayOf(0x34, 0x11), byteArrayOf(0x34, 0x12), byteArrayOf(0x34, 0x13), byteArrayOf(0x34, 0x21)
    )
}
