package com.vallerex.encryption.md5

import java.security.MessageDigest

object MD5Util {
    /** Lower-case hex MD5 of the text's UTF-8 bytes. */
    @JvmStatic
    fun stringMD5(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { String.format("%02x", it) }
}
