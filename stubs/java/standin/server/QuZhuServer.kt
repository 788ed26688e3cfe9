// Stand-in for the QuZhu lock server (a server that can't be had): the endpoints ServerApi calls,
// over a hotel's card keys and rooms. Guest-card data it makes is signed with its own secret and
// encrypted with AES keyed from the card UID (UID + 16 zeros + UID), the rule the handler uses.
package standin.server

import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

class QuZhuServer(private val appKey: String, private val appSecret: String) : LoopbackHttpServer() {
    /** The hotel's card sector and key A, as get_hotel_card_info gives them. */
    val cardSector = 2
    val cardKeyA = "A1B2C3D4E5F6"

    /** Rooms by id: building, floor, room number. */
    val rooms = mapOf("R101" to Triple("1号楼", "1层", "101"), "R202" to Triple("1号楼", "2层", "202"))

    private class Record(val id: Int, val cardNo: String, val roomId: String, val start: Long, val end: Long, val created: Long)

    private val secret = UUID.randomUUID().toString().toByteArray()
    private val records = HashMap<Int, Record>()
    private val nextId = AtomicInteger(1000)
    private var token: String? = null

    /** The cards whose making the handler reported (card_making_result). */
    val reported = ArrayList<String>()

    /** The cards sent for reading (decrypt_card). */
    val decrypted = ArrayList<String>()

    override fun handle(path: String, headers: Map<String, String>, body: String): String {
        val form = form(body)
        if (path == "/api/client/hotel/developer/get_access_token") {
            if (form["appKey"] != appKey || form["appSecret"] != appSecret) return reply(401, "appKey或appSecret错误")
            token = UUID.randomUUID().toString()
            return reply(200, "success", JSONObject().put("token", token).put("expiresTime", 7200))
        }
        if (token == null || headers["authorization"] != token) return reply(401, "token无效")
        val cardNo = form["cardNo"].orEmpty()
        return when (path) {
            "/api/client/device/card/get_hotel_card_info" ->
                reply(200, "success", JSONObject().put("cardSector", cardSector.toString()).put("cardSecretKey", cardKeyA).put("useCardType", 1))
            "/api/client/device/card/guest_card" -> {
                val roomId = form["roomId"].orEmpty()
                if (roomId !in rooms) return reply(404, "房间不存在")
                val record = Record(nextId.incrementAndGet(), cardNo, roomId, form["startTime"]!!.toLong(), form["endTime"]!!.toLong(),
                    System.currentTimeMillis())
                records[record.id] = record
                val content = "QZGC".toByteArray() + byteArrayOf((record.id shr 24).toByte(), (record.id shr 16).toByte(),
                    (record.id shr 8).toByte(), record.id.toByte()) + sign(record.id, cardNo).copyOf(40)
                reply(200, "success", aes(Cipher.ENCRYPT_MODE, cardNo, content).hex())
            }
            "/api/client/device/card/clear_card" -> reply(200, "success", aes(Cipher.ENCRYPT_MODE, cardNo, ByteArray(48)).hex())
            "/api/client/device/card/card_making_result" -> {
                reported.add(cardNo)
                reply(200, "success")
            }
            "/api/client/device/card/decrypt_card" -> {
                decrypted.add(cardNo)
                val content = try { aes(Cipher.DECRYPT_MODE, cardNo, unhex(form["data"].orEmpty())) } catch (e: Exception) {
                    return reply(400, "卡片数据解密失败")
                }
                val id = if (content.size == 48 && String(content, 0, 4) == "QZGC")
                    ((content[4].toInt() and 0xFF) shl 24) or ((content[5].toInt() and 0xFF) shl 16) or
                            ((content[6].toInt() and 0xFF) shl 8) or (content[7].toInt() and 0xFF) else -1
                val record = records[id]
                if (record == null || record.cardNo != cardNo || !sign(id, cardNo).copyOf(40).contentEquals(content.copyOfRange(8, 48))) {
                    return reply(400, "非本酒店有效卡片")
                }
                val (building, floor, roomNo) = rooms.getValue(record.roomId)
                reply(200, "success", JSONObject().put("recordId", record.id.toString()).put("hotelId", "H001")
                    .put("cardNo", cardNo).put("type", 9).put("buildings", building).put("floors", floor).put("roomNo", roomNo)
                    .put("useName", "").put("idCardNum", "").put("startTime", record.start).put("endTime", record.end)
                    .put("replaceFlag", true).put("createTime", record.created))
            }
            else -> reply(404, "接口不存在")
        }
    }

    private fun sign(id: Int, cardNo: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal("$id|$cardNo".toByteArray()) +
                Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal("$cardNo|$id".toByteArray())

    /** AES/ECB (PKCS#7) keyed from the card UID. */
    private fun aes(mode: Int, cardNo: String, data: ByteArray): ByteArray =
        Cipher.getInstance("AES/ECB/PKCS5Padding").apply { init(mode, SecretKeySpec(unhex(cardNo + "0".repeat(16) + cardNo), "AES")) }
            .doFinal(data)

    private fun ByteArray.hex() = joinToString("") { String.format("%02X", it) }

    private fun unhex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    private fun reply(code: Int, message: String, data: Any? = null) =
        JSONObject().put("code", code).put("message", message).put("data", data ?: JSONObject.NULL).toString()
}
