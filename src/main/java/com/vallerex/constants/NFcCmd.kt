package com.vallerex.constants

import com.vallerex.utils.BytesUtils

/**
 * APDUs for a second-generation ID card (ISO 14443-B): its UID, the DN file, internal
 * authentication, and the reads of files 11, 12, 13 and 21.
 */
object NFcCmd {
    val CMD_READ_UUID: ByteArray = BytesUtils.hexStringToBytes("0036000008")
    val CMD_SectorDN: ByteArray = BytesUtils.hexStringToBytes("00A40000026002")
    val CMD_READ_DN: ByteArray = BytesUtils.hexStringToBytes("80B0000020")
    val CMD_InternalAuthentic: ByteArray = BytesUtils.hexStringToBytes("00880000080102030405060708")

    val CMD_Read11: ByteArray = BytesUtils.hexStringToBytes("80B00000D6")
    val CMD_OneRead: ByteArray = BytesUtils.hexStringToBytes("80B00000F0")
    val CMD_TwoRead: ByteArray = BytesUtils.hexStringToBytes("80B000F0F0")
    val CMD_ThreeRead: ByteArray = BytesUtils.hexStringToBytes("80B001E0F0")
    val CMD_FourRead: ByteArray = BytesUtils.hexStringToBytes("80B002D0F0")
    val CMD_FiveRead: ByteArray = BytesUtils.hexStringToBytes("80B003C040")

    /** By sector 3..6: the file select, then the reads whose answers make up the file. */
    val CMD_READ_DATA: Array<Array<ByteArray>> = arrayOf(
        arrayOf(BytesUtils.hexStringToBytes("00A40000026011"), CMD_Read11),
        arrayOf(
            BytesUtils.hexStringToBytes("00A40000026012"),
            BytesUtils.hexStringToBytes("80B00000A0"),
            BytesUtils.hexStringToBytes("80B000A060")
        ),
        arrayOf(BytesUtils.hexStringToBytes("00A40000026013"), CMD_OneRead, CMD_TwoRead, CMD_ThreeRead, CMD_FourRead, CMD_FiveRead),
        arrayOf(BytesUtils.hexStringToBytes("00A40000026021"), CMD_OneRead, CMD_TwoRead, CMD_ThreeRead, CMD_FourRead, CMD_FiveRead)
    )
}
