// Part of the server stand-ins: an HTTP server on loopback that hands each request's path, headers
// and body to the stand-in and sends back its JSON.
package standin.server

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

abstract class LoopbackHttpServer : AutoCloseable {
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The base URL clients are pointed at. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** The JSON answer to one request. */
    protected abstract fun handle(path: String, headers: Map<String, String>, body: String): String

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
                val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
                val answer = synchronized(this) { handle(exchange.requestURI.path, headers, body) }.toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                exchange.sendResponseHeaders(200, answer.size.toLong())
                exchange.responseBody.write(answer)
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    companion object {
        /** Fields of a form-encoded body. */
        fun form(body: String): Map<String, String> = body.split("&").filter { it.contains("=") }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
    }
}
