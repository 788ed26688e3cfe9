package com.vallerex.utils

object TurnsUtils {
    /** The ID number with its middle hidden, for logs: 110101********1234. */
    fun getIDCardShort(id: String): String =
        if (id.length > 10) id.substring(0, 6) + "*".repeat(id.length - 10) + id.substring(id.length - 4) else id
}
