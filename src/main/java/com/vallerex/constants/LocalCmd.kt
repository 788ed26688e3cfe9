package com.vallerex.constants

import com.vallerex.utils.BytesUtils

/**
 * Command bytes the readers send and the reply bytes they expect.
 */
object LocalCmd {
    /** Status word that ends a card's good answer. */
    val CMD_Footer = byteArrayOf(0x90.toByte(), 0x00)

    /** Bytes each ID-card file holds, by sector: 3 = file 11, 4 = file 12 (text), 5 = photo, 6 = fingerprint. */
    val CMD_READ_LENGTH = intArrayOf(0, 0, 0, 214, 256, 1024, 1024)

    /** Resets the decode server's SAM for a new card. */
    val cmd_RESET_SAM: ByteArray = BytesUtils.hexStringToBytes("AAAAAA96690003" + "10FFEC")

    /** USB HID reader: find an IC card; the answer starts with Cmd_ic_OK, then the UID. */
    val Cmd_ic = byteArrayOf(0x10)
    val Cmd_ic_OK = byteArrayOf(0x10, 0x00)
}
