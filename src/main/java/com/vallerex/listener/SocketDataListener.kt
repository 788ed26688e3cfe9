package com.vallerex.listener

import com.vallerex.bean.RepSocketData

/**
 * A session with the decode server, as SdkMessageQueue reports it.
 */
interface SocketDataListener {
    fun onSocketOK()

    fun onSocketError(type: Int)

    fun onSocketReadError()

    fun onSocketWriteError()

    fun onSocketDataReceived(data: RepSocketData?) {}
}
