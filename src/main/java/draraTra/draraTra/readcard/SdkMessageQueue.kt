package draraTra.draraTra.readcard

import com.vallerex.bean.IdCardData
import com.vallerex.bean.RepSocketData
import com.vallerex.bean.isTokenExpired
import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.NetType
import com.vallerex.listener.SocketDataListener
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.JsonUtils
import com.vallerex.utils.LogUtils
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * The client of the decode server. A reader opens a session with register(listener), sends the
 * requests RequestBuilder builds with enqueue, and waits for the replies, one JSON object a line:
 * {type, code (0 = success), msg, data (hex), idCard, token}. Over TCP one connection to
 * Constant.SOCKETIP:PORT (or the standby server) is kept; an http(s) address is posted to instead.
 * clear() drops what is waiting and wakes any waiter with nothing.
 */
class SdkMessageQueue private constructor() {

    companion object {
        val instance: SdkMessageQueue by lazy { SdkMessageQueue() }

        private const val CONNECT_TIMEOUT = 3000
        private const val REPLY_TIMEOUT = 5000L
        private val CLEARED = RepSocketData(type = "cleared")
    }

    @Volatile
    var listener: SocketDataListener? = null
        private set

    /** What the session reads: 0 an ID card, 1 a passport. */
    @Volatile
    var readMode = 0

    val netType: NetType
        get() = if (Constant.SOCKETIP.startsWith("http")) NetType.HTTP_S else NetType.SOCKET

    private val replies = LinkedBlockingQueue<RepSocketData>()
    private var socket: Socket? = null
    private var output: OutputStream? = null

    /** Opens a session for the listener: connects when needed, then calls onSocketOK or onSocketError. */
    fun register(listener: SocketDataListener) {
        this.listener = listener
        replies.clear()
        if (netType == NetType.HTTP_S || connect()) {
            listener.onSocketOK()
        } else {
            listener.onSocketError(0)
        }
    }

    /** Sends one request; over HTTP(S) its replies are queued when the post returns. */
    fun enqueue(request: String) {
        try {
            if (netType == NetType.HTTP_S) {
                post(request)
            } else {
                val out = synchronized(this) { output } ?: throw IOException("not connected")
                synchronized(out) {
                    out.write((request + "\n").toByteArray())
                    out.flush()
                }
            }
        } catch (e: IOException) {
            LogUtils.e("SdkMessageQueue", "发送失败：${e.message}")
            close()
            listener?.onSocketWriteError()
        }
    }

    /** The login reply: (true, "") once the token is stored, else (false, the server's text). */
    fun awaitLogin(): Pair<Boolean, String> {
        val reply = take { it.type == "login" } ?: return Pair(false, "登录超时")
        if (!reply.success) return Pair(false, reply.msg ?: "")
        SpManager.token = reply.token
        return Pair(true, "")
    }

    /** The next reply, or the next one of the given type. */
    fun awaitRemoteResult(type: String = ""): RepSocketData? = take { type.isEmpty() || it.type == type }

    /** The server's acknowledgement of the data just sent. */
    fun awaitDecodeResult(): Pair<Boolean, String> {
        val reply = take { true } ?: return Pair(false, "解码超时，重试中")
        return Pair(reply.success, reply.msg ?: "")
    }

    /** The decoded card, skipping acknowledgements; null when the server fails it or says nothing. */
    fun awaitIdCard(): IdCardData? = take { it.idCard != null || !it.success }?.idCard

    /** The next message as the server sent it (the passport relay's messages). */
    fun poll(): String? = take { true }?.json

    /** Drops waiting replies and wakes a waiter with nothing. */
    fun clear() {
        replies.clear()
        replies.offer(CLEARED)
    }

    private fun take(accept: (RepSocketData) -> Boolean): RepSocketData? {
        val deadline = System.currentTimeMillis() + REPLY_TIMEOUT
        while (true) {
            val left = deadline - System.currentTimeMillis()
            if (left <= 0) return null
            val reply = replies.poll(left, TimeUnit.MILLISECONDS) ?: return null
            if (reply === CLEARED) return null
            if (accept(reply)) return reply
        }
    }

    @Synchronized
    private fun connect(): Boolean {
        val current = socket
        if (current != null && current.isConnected && !current.isClosed &&
            current.inetAddress.hostAddress == resolve(Constant.SOCKETIP) && current.port == Constant.PORT
        ) return true
        close()
        val targets = listOf(Constant.SOCKETIP to Constant.PORT, Constant.STANDBY_IP to Constant.STANDBY_PORT)
        for ((host, port) in targets) {
            if (host.isEmpty() || port == 0) continue
            try {
                val s = Socket()
                s.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT)
                socket = s
                output = s.getOutputStream()
                Thread({ readLoop(s) }, "SdkMessageQueue-read").apply { isDaemon = true }.start()
                return true
            } catch (e: IOException) {
                LogUtils.e("SdkMessageQueue", "连接失败 $host:$port ${e.message}")
            }
        }
        return false
    }

    private fun resolve(host: String): String? = try {
        java.net.InetAddress.getByName(host).hostAddress
    } catch (e: Exception) {
        null
    }

    private fun readLoop(s: Socket) {
        try {
            val reader = BufferedReader(InputStreamReader(s.getInputStream()))
            while (true) {
                val line = reader.readLine() ?: break
                if (line.isNotBlank()) receive(line)
            }
        } catch (e: IOException) {
            LogUtils.e("SdkMessageQueue", "接收失败：${e.message}")
        }
        synchronized(this) {
            if (socket === s) {
                close()
                listener?.onSocketReadError()
            }
        }
    }

    private fun post(request: String) {
        val url = URL(Constant.SOCKETIP.trimEnd('/') + ":" + Constant.PORT + "/")
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = CONNECT_TIMEOUT
            conn.readTimeout = REPLY_TIMEOUT.toInt()
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(request.toByteArray()) }
            if (conn.responseCode != 200) throw IOException("responseCode = ${conn.responseCode}")
            conn.inputStream.bufferedReader().readLines().filter { it.isNotBlank() }.forEach { receive(it) }
        } finally {
            conn.disconnect()
        }
    }

    private fun receive(line: String) {
        try {
            val json = JSONObject(line)
            val reply = RepSocketData(
                type = json.optString("type"),
                success = json.optInt("code", -1) == 0,
                msg = json.optString("msg"),
                data = (json.opt("data") as? String)?.takeIf { it.isNotEmpty() }?.let { BytesUtils.hexStringToBytes(it) },
                idCard = json.optJSONObject("idCard")?.let { JsonUtils.gson.fromJson(it.toString(), IdCardData::class.java) },
                token = json.optString("token"),
                json = line
            )
            // An expired token is dropped, so that the retry logs in again.
            if (isTokenExpired(reply.msg)) SpManager.token = ""
            replies.offer(reply)
        } catch (e: Exception) {
            LogUtils.e("SdkMessageQueue", "数据解析错误：${e.message}")
        }
    }

    @Synchronized
    private fun close() {
        try {
            socket?.close()
        } catch (_: IOException) {
        }
        socket = null
        output = null
    }
}
