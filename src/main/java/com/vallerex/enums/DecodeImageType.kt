package com.vallerex.enums

/**
 * Where the card photo is decoded (on the device or by the decode server) and whether the
 * fingerprint goes with it; codeTypeName is the name the decode server is sent.
 */
enum class DecodeImageType(val codeType: Int, val codeTypeName: String) {
    NO_IMAGE(0, "NoImage"),
    LOCAL_DECODE(1, "LocalDecode"),
    LOCAL_DECODE_FINGER(2, "LocalDecodeFinger"),
    SERVER_DECODE(3, "ServerDecode"),
    SERVER_DECODE_FINGER(4, "ServerDecodeFinger")
}
