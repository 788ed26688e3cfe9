/*
 * Receives a single error as text, with no numeric code attached.
 */
package com.vallerex.listener

interface NFCErrorListener {
    fun onError(error: String)
}
