package com.vallerex.constants

import app.nfc.command.NfcCommands
import com.vallerex.utils.BytesUtils

/**
 * Command bytes the readers send and the reply bytes they expect. The reader board (serial or USB
 * HID) answers a command with its first byte, then 00 for success.
 */
object LocalCmd {
    /** Status word that ends a card's good answer. */
    val CMD_Footer = byteArrayOf(0x90.toByte(), 0x00)

    /** Bytes each ID-card file holds, by sector: 3 = file 11, 4 = file 12 (text), 5 = photo, 6 = fingerprint. */
    val CMD_READ_LENGTH = intArrayOf(0, 0, 0, 214, 256, 1024, 1024)

    /** Resets the decode server's SAM for a new card. */
    val cmd_RESET_SAM: ByteArray = BytesUtils.hexStringToBytes("AAAAAA96690003" + "10FFEC")

    /** Board: start / stop finding cards on its own; both are acknowledged with CMD_AutoScan_OK. */
    val CMD_OpenAutoScan = byteArrayOf(0x11, 0x01)
    val CMD_CloseAutoScan = byteArrayOf(0x11, 0x00)
    val CMD_AutoScan_OK = byteArrayOf(0x11, 0x00)

    /** Board: a card was found ([0]); [1] is 01 for an ID card (UID at 3..10, then 40 40 and the DN), else its kind. */
    val CMD_AutoScan_ID_OK = byteArrayOf(0x12, 0x01)

    /** Board, ID card: DN, the two authentication steps, files 11, 12, 13 and 21. */
    val CMD_USB_READ: Array<ByteArray> = NfcCommands.tagTable

    /** Board: the Lingnan Pass number (answer 15 00, number at 12..19). */
    val GreenCityPass = byteArrayOf(0x15)
    /** Board: the social-security card's number (answer 14 00, number at 7..19). */
    val SocialCardId = byteArrayOf(0x14)
    /** Board: an M1 card's first block (answer 16 01 and the block). */
    val M1CardNo = byteArrayOf(0x16)
    /** Board: beep. */
    val Cmd_voice = byteArrayOf(0x17)
    /** Board: restart. */
    val Cmd_RESET = byteArrayOf(0x18)
    /** Board: the ID card's UID (answer 19 00 and 8 bytes). */
    val Cmd_Uid = byteArrayOf(0x19)
    /** Board: find an IC card; the answer starts with Cmd_ic_OK, then the UID. */
    val Cmd_ic = byteArrayOf(0x10)
    val Cmd_ic_OK = byteArrayOf(0x10, 0x00)
    /** Board: push the card out after reading / keep it. */
    val CMD_MOVEN_CARD = byteArrayOf(0x1A, 0x01)
    val CMD_Close_MOVEN_CARD = byteArrayOf(0x1A, 0x00)
}
