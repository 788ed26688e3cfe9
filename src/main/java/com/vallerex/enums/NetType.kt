package com.vallerex.enums

/**
 * How the decode server is reached: a TCP socket, or HTTP(S) when its address is a URL.
 */
enum class NetType {
    SOCKET,
    HTTP_S
}
