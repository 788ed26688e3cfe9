/*
 * Receives one code with optional text; msg defaults to an empty string.
 */
package com.vallerex.listener

interface InitListener {
    fun onResponse(code: Int, msg: String = "")
}
