package com.vallerex.bean

/**
 * One reply of the decode server: its type, whether it succeeded, its text, and what it carries
 * (a command for the card, a decoded card, a login token).
 */
class RepSocketData(
    val type: String = "",
    val success: Boolean = false,
    val msg: String? = null,
    val data: ByteArray? = null,
    val idCard: IdCardData? = null,
    val token: String = "",
    /** The reply as the server sent it. */
    val json: String = ""
)
