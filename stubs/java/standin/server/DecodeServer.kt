// Stand-in for the ID-card decode server (a server that can't be had). It speaks the protocol of
// SdkMessageQueue and RequestBuilder on loopback, over TCP (one JSON object a line each way) or HTTP
// POST: it logs apps in, relays the card authentication (GET CHALLENGE, checks the card's MAC,
// answers EXTERNAL AUTHENTICATE), decodes the card files it is sent into the holder's fields, and
// reads passport chips through the client (the relay).
package standin.server

import android.util.Base64
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import net.sf.scuba.smartcards.CardService
import net.sf.scuba.smartcards.CardServiceException
import net.sf.scuba.smartcards.CommandAPDU
import net.sf.scuba.smartcards.ResponseAPDU
import org.jmrtd.BACKey
import org.jmrtd.PassportService
import org.jmrtd.lds.icao.DG1File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import org.json.JSONArray
import org.json.JSONObject
import reader.sam.ApduCommand
import standin.nfc.IdCardKeys

class DecodeServer(private val appIds: Set<String>) : AutoCloseable {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val port: Int get() = server.localPort

    private val sessions = ConcurrentHashMap<String, Session>()
    private val failures = ConcurrentLinkedQueue<String>()

    /** Requests the server has answered, by type: "login" or the card step. */
    val handled: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    private class Session {
        var key: ByteArray? = null
        var dn: ByteArray = ByteArray(0)
        var challenge = ByteArray(0)
        /** The reader data the card's MAC covers: fixed for a phone or DK reader, random for a board. */
        var readerData = INTERNAL_DATA
        var board = false
        var authenticated = false
        val files = HashMap<Int, ByteArray>()
    }

    init {
        Thread({
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (e: Exception) { break }
                Thread({ serve(socket) }, "decode-server-conn").apply { isDaemon = true }.start()
            }
        }, "decode-server").apply { isDaemon = true }.start()
    }

    /** The next card-step requests are refused with these texts, one each (e.g. "服务器繁忙", "token已过期"). */
    fun failNext(vararg messages: String) {
        failures.addAll(messages)
    }

    override fun close() {
        server.close()
    }

    private fun serve(socket: Socket) = socket.use {
        val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
        val out = socket.getOutputStream()
        val first = reader.readLine() ?: return
        if (first.startsWith("POST ")) {
            var length = 0
            while (true) {
                val header = reader.readLine() ?: return
                if (header.isEmpty()) break
                // The body is sized only by Content-Length. A chunked body, which HTTP/1.1 allows,
                // leaves length at 0, so an empty string reaches handle and gets its "请求格式错误"
                // error reply.
                if (header.lowercase().startsWith("content-length:")) length = header.substring(15).trim().toInt()
            }
            val body = CharArray(length)
            var read = 0
            while (read < length) {
                val n = reader.read(body, read, length - read)
                if (n < 0) break
                read += n
            }
            val answer = handle(String(body, 0, read)).joinToString("\n").toByteArray()
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: ${answer.size}\r\n" +
                    "Connection: close\r\n\r\n").toByteArray())
            out.write(answer)
            out.flush()
            return
        }
        val relayReplies = LinkedBlockingQueue<JSONObject>()
        var line: String? = first
        while (line != null) {
            val json = try { JSONObject(line) } catch (e: Exception) { null }
            when (json?.optString("type")) {
                "apduResponse", "apduResponseMulti" -> relayReplies.offer(json)
                "startEpassport" -> Thread({ relay(json, out, relayReplies) }, "decode-server-relay").apply { isDaemon = true }.start()
                else -> if (line.isNotBlank()) write(out, handle(line))
            }
            line = reader.readLine()
        }
    }

    /**
     * The passport relay: reads the chip through the client (sendApdu / apduResponse), with
     * JMRTD doing BAC and secure messaging here, and answers resultOk with the passport's data.
     */
    private fun relay(request: JSONObject, out: OutputStream, replies: LinkedBlockingQueue<JSONObject>) {
        handled.add("startEpassport")
        val result = try {
            if (sessions[request.optString("token")] == null) throw IllegalStateException("token已过期")
            var uid = 0
            val chip = object : CardService() {
                override fun open() {}
                override fun isOpen() = true
                override fun getATR() = ByteArray(0)
                override fun close() {}
                override fun isConnectionLost(e: Exception?) = false
                override fun transmit(command: CommandAPDU): ResponseAPDU {
                    val id = (++uid).toString()
                    write(out, listOf(JSONObject().put("type", "sendApdu").put("uid", id)
                        .put("data", JSONArray(command.bytes.map { it.toInt() })).toString()))
                    while (true) {
                        val reply = replies.poll(10, TimeUnit.SECONDS) ?: throw CardServiceException("芯片无响应")
                        if (reply.optString("uid") != id) continue
                        val data = reply.optJSONArray("data") ?: throw CardServiceException("芯片无响应")
                        return ResponseAPDU(ByteArray(data.length()) { data.getInt(it).toByte() })
                    }
                }
            }
            val service = PassportService(chip, 256, PassportService.DEFAULT_MAX_BLOCKSIZE, false, false)
            service.open()
            service.sendSelectApplet(false)
            service.doBAC(BACKey(request.optString("documentNumberStr"), request.optString("dateOfBirthStr"),
                request.optString("dateOfExpiryStr")))
            val mrz = DG1File(service.getInputStream(PassportService.EF_DG1)).mrzInfo
            JSONObject().put("type", "resultOk").put("msg", JSONObject().put("documentNumber", mrz.documentNumber)
                .put("dateOfBirth", mrz.dateOfBirth).put("dateOfExpiry", mrz.dateOfExpiry).put("nationality", mrz.nationality)
                .put("primaryIdentifier", mrz.primaryIdentifier).put("secondaryIdentifier", mrz.secondaryIdentifier)
                .put("gender", mrz.gender.toString()).toString())
        } catch (e: Exception) {
            JSONObject().put("type", "resultFail").put("msg", e.message ?: "读取失败")
        }
        write(out, listOf(result.toString()))
    }

    private fun write(out: OutputStream, replies: List<String>) = synchronized(out) {
        for (r in replies) out.write((r + "\n").toByteArray())
        out.flush()
    }

    /** The replies to one request. */
    fun handle(request: String): List<String> {
        val json = try { JSONObject(request) } catch (e: Exception) {
            return listOf(reply("error", 1, "请求格式错误"))
        }
        val type = json.optString("type")
        handled.add(type)
        if (type == "login") {
            if (json.optString("appId") !in appIds) return listOf(reply("login", 1, "appId无效"))
            val token = UUID.randomUUID().toString()
            sessions[token] = Session()
            return listOf(JSONObject(reply("login", 0, "登录成功")).put("token", token).toString())
        }
        val session = sessions[json.optString("token")] ?: return listOf(reply("BBB", 2, "token已过期"))
        val encoded = json.optJSONArray("data") ?: return listOf(reply("BBB", 1, "请求格式错误"))
        val data = teaDecode(ByteArray(encoded.length()) { encoded.getInt(it).toByte() })
            ?: return listOf(reply("BBB", 1, "请求格式错误"))
        if (type == "RESET") {
            session.files.clear()
            return emptyList()
        }
        val step = data[0].toInt()
        val replyType = "BBB" + (step + 1)
        failures.poll()?.let { msg ->
            if (msg.contains("token已过期")) sessions.remove(json.optString("token"))
            return listOf(reply(replyType, 5, msg))
        }
        val payload = data.copyOfRange(1, data.size)
        return when (step) {
            -1, 0 -> {
                // -1: the DN (phone, DK and APDU readers; a status word after it is ignored); 0: two
                // bytes and the DN, from a reader board (its answer 20 00, or 01 01) or the XZKJ
                // reader (06 02), which takes APDUs as the phone does.
                if (payload.size < (if (step == 0) 34 else 32)) return listOf(reply(replyType, 1, "请求格式错误"))
                session.board = step == 0 && !(payload[0].toInt() == 0x06 && payload[1].toInt() == 0x02)
                session.dn = if (step == 0) payload.copyOfRange(2, 34) else payload.copyOf(32)
                session.key = IdCardKeys.cardKey(session.dn)
                session.authenticated = false
                session.files.clear()
                session.readerData = if (session.board) java.security.SecureRandom().generateSeed(8) else INTERNAL_DATA
                listOf(if (session.board) boardCommand(replyType, session) else
                    command(replyType, byteArrayOf(0x00, 0x84.toByte(), 0x00, 0x00, 0x08)))
            }
            1 -> {
                // The card's challenge (after two leading bytes, unless the payload is the bare 16
                // bytes) and its MAC, the last 8 bytes.
                val key = session.key ?: return listOf(reply(replyType, 3, "卡片认证失败"))
                if (payload.size < 16) return listOf(reply(replyType, 1, "请求格式错误"))
                val at = if (payload.size > 16) 2 else 0
                val challenge = payload.copyOfRange(at, at + 8)
                val expected = IdCardKeys.hmac(key, challenge + session.readerData).copyOf(8)
                if (!expected.contentEquals(payload.copyOfRange(payload.size - 8, payload.size))) return listOf(reply(replyType, 3, "卡片认证失败"))
                session.challenge = challenge
                session.authenticated = true
                val mac = IdCardKeys.hmac(key, IdCardKeys.EXTERNAL + challenge).copyOf(8)
                session.readerData = mac
                listOf(if (session.board) boardCommand(replyType, session) else
                    command(replyType, byteArrayOf(0x00, 0x82.toByte(), 0x00, 0x00, 0x08) + mac))
            }
            3, 4, 5 -> {
                if (!session.authenticated) return listOf(reply(replyType, 3, "卡片认证失败"))
                session.files[step] = payload
                listOf(reply(replyType, 0, "ok"))
            }
            6, 7 -> {
                if (!session.authenticated) return listOf(reply(replyType, 3, "卡片认证失败"))
                session.files[6] = payload
                listOf(reply(replyType, 0, "ok"), decode(session, json.optString("type")))
            }
            8 -> {
                if (!session.authenticated) return listOf(reply(replyType, 3, "卡片认证失败"))
                if (!unpackMerged(payload, session)) return listOf(reply(replyType, 1, "数据校验失败"))
                listOf(reply(replyType, 0, "ok"), decode(session, json.optString("type")))
            }
            else -> listOf(reply(replyType, 1, "请求格式错误"))
        }
    }

    private fun unpackMerged(p: ByteArray, session: Session): Boolean {
        if (p.size < 11 || p[0] != 0xBB.toByte() || p[1] != 0xBB.toByte()) return false
        if (p.copyOf(p.size - 1).fold(0) { x, b -> x xor b.toInt() }.toByte() != p[p.size - 1]) return false
        val lens = IntArray(4) { ((p[2 + it * 2].toInt() and 0xFF) shl 8) or (p[3 + it * 2].toInt() and 0xFF) }
        var pos = 10
        for ((i, step) in listOf(3, 4, 5, 6).withIndex()) {
            if (pos + lens[i] > p.size - 1) return false
            session.files[step] = p.copyOfRange(pos, pos + lens[i])
            pos += lens[i]
        }
        return true
    }

    /** The card from its files: file 11 must belong to the DN the session began with. */
    private fun decode(session: Session, imageType: String): String {
        val header = session.files[3]
        val text = session.files[4]
        val photo = session.files[5]
        if (header == null || text == null || photo == null || text.size < 256 ||
            !header.copyOfRange(4, 4 + session.dn.size).contentEquals(session.dn)
        ) return reply("IDCARD", 6, "证件数据不完整")
        val s = String(text, 0, 256, Charsets.UTF_16LE)
        fun field(from: Int, len: Int) = s.substring(from, from + len).trim()
        val finger = session.files[6] ?: ByteArray(0)
        val card = JSONObject()
            .put("name", field(0, 15))
            .put("sex", ApduCommand.SEXES[field(15, 1)] ?: field(15, 1))
            .put("nation", ApduCommand.NATIONS[field(16, 2)] ?: field(16, 2))
            .put("birthday", field(18, 8))
            .put("address", field(26, 35))
            .put("id", field(61, 18))
            .put("issue", field(79, 15))
            .put("startDate", field(94, 8))
            .put("endDate", field(102, 8))
            .put("type", 1080)
            .put("fingerPrint", JSONArray(if (imageType.contains("Finger")) finger.map { it.toInt() } else emptyList()))
        if (imageType != "NoImage") card.put("image", Base64.encodeToString(photo, Base64.NO_WRAP))
        return JSONObject(reply("IDCARD", 0, "解码成功")).put("idCard", card).toString()
    }

    private fun command(type: String, apdu: ByteArray): String {
        val frame = byteArrayOf(0xBB.toByte(), 0x0A, apdu.size.toByte()) + apdu
        val check = frame.fold(0) { x, b -> x xor b.toInt() }.toByte()
        return JSONObject(reply(type, 0, "ok")).put("data", hex(frame + check)).toString()
    }

    /** For a board: BB 0B, the card's first 8 DN bytes, then the 8 bytes the board passes to the card. */
    private fun boardCommand(type: String, session: Session): String =
        JSONObject(reply(type, 0, "ok")).put("data", hex(byteArrayOf(0xBB.toByte(), 0x0B) + session.dn.copyOf(8) + session.readerData)).toString()

    private fun reply(type: String, code: Int, msg: String) =
        JSONObject().put("type", type).put("code", code).put("msg", msg).toString()

    private fun hex(b: ByteArray) = b.joinToString("") { String.format("%02X", it) }

    companion object {
        /** The reader's data in INTERNAL AUTHENTICATE, which the card's MAC covers. */
        private val INTERNAL_DATA = byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8)

        private val TEA_KEY = intArrayOf(0x5A4B3C2D, 0x1E0F7A6B, 0x3C2D1E0F, 0x7A6B5A4B)

        /** Undoes the request encoding: TEA blocks of a 4-byte length and the data. */
        fun teaDecode(data: ByteArray): ByteArray? {
            if (data.isEmpty() || data.size % 8 != 0) return null
            val plain = data.copyOf()
            for (off in plain.indices step 8) {
                var v0 = int(plain, off)
                var v1 = int(plain, off + 4)
                var sum = -0x61c88647 * 32
                repeat(32) {
                    v1 -= ((v0 shl 4) + TEA_KEY[2]) xor (v0 + sum) xor ((v0 ushr 5) + TEA_KEY[3])
                    v0 -= ((v1 shl 4) + TEA_KEY[0]) xor (v1 + sum) xor ((v1 ushr 5) + TEA_KEY[1])
                    sum += 0x61c88647
                }
                put(plain, off, v0)
                put(plain, off + 4, v1)
            }
            val len = int(plain, 0)
            if (len < 1 || len > plain.size - 4) return null
            return plain.copyOfRange(4, 4 + len)
        }

        private fun int(b: ByteArray, o: Int) = ((b[o].toInt() and 0xFF) shl 24) or ((b[o + 1].toInt() and 0xFF) shl 16) or
                ((b[o + 2].toInt() and 0xFF) shl 8) or (b[o + 3].toInt() and 0xFF)

        private fun put(b: ByteArray, o: Int, v: Int) {
            b[o] = (v ushr 24).toByte(); b[o + 1] = (v ushr 16).toByte(); b[o + 2] = (v ushr 8).toByte(); b[o + 3] = v.toByte()
        }
    }
}
