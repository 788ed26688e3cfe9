package com.vallerex.enums

/**
 * Message types of the decode server's passport relay: the server drives the chip through the
 * reader, APDU by APDU, and ends with the result.
 */
enum class MsgTypeEnums(val typeName: String) {
    startEpassport("startEpassport"),
    ePassportKeySeed("ePassportKeySeed"),
    sendApdu("sendApdu"),
    apduResponse("apduResponse"),
    startEPassportImage2("startEPassportImage2"),
    apduResponseMulti("apduResponseMulti"),
    resultOk("resultOk"),
    resultFail("resultFail")
}
