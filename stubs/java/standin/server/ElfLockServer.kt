// Stand-in for the ElfSDK lock server (a server that can't be had): the endpoints the SDK posts
// to, over a hotel it holds (building, floor, rooms with their locks and keys). Card data it hands
// out for writing is computed from the request; it cannot sign that data with the guest key the
// SDK opens cards with, whose private half is nobody's here.
package standin.server

import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class ElfLockServer(private val accounts: Map<String, String>) : LoopbackHttpServer() {
    /** The sector guest cards use and its key B, as the site config gives them. */
    val sector = 1
    val keyB = 0xA1B2C3D4E5F6L
    private val enseed = 4660

    /** Rooms by id: name and block. */
    val rooms = mapOf(2101L to "101", 2102L to "102")
    private val building = 1001L
    private val floor = 1100L

    private val tokens = HashMap<String, Long>()
    private val logIds = AtomicLong(172900000000000000L)
    private val onceCounter = AtomicLong()

    /** Results the SDK reported for each card job (CbXResponse): log_id to code. */
    val reported = HashMap<Long, Int>()

    override fun handle(path: String, headers: Map<String, String>, body: String): String {
        val req = try { JSONObject(body) } catch (e: Exception) { return fail("请求格式错误") }
        if (path == "/Apixa/TPartyV1/Loginx") {
            val appid = req.optString("appid")
            if (accounts[appid] == null || accounts[appid] != req.optString("appsecret")) return fail("appid或appsecret错误")
            val token = UUID.randomUUID().toString()
            tokens[token] = sid(appid)
            return ok(JSONObject().put("user", JSONObject().put("access", JSONObject().put("token", token).put("expires", 120))))
        }
        val sid = tokens[headers["authorization"]?.removePrefix("bearer ")] ?: return fail("请先登录")
        return when (path) {
            "/appxa/Basic/GetSyscont" -> ok(JSONObject().put("sid", sid).put("name", "测试酒店").put("code", "H001")
                .put("pid", 900001).put("attrib", 1)
                .put("vers", JSONObject().put("irb", 1).put("gep", 1).put("gmd", 1).put("mde", 1))
                .put("jsonp", JSONObject().put("enseed", enseed)
                    .put("card", JSONObject().put("sq", sector).put("cipher", (keyB + enseed).toString()))))
            "/appxa/Basic/GetSys_model" -> ok(JSONObject().put("mdxh", "LK01").put("mdce", req.optString("mdce"))
                .put("pjs", "").put("protocol", "v2").put("tdfs", 1).put("isface", false).put("iszw", false).put("ispwd", true))
            "/appxa/Basic/GetV2_gw_ep_mdAsIrb_id" -> {
                val room = req.optString("irb_id").toLong()
                ok(JSONArray().apply {
                    if (room in rooms) put(JSONObject().put("md_id", room * 10).put("pe_id", 43912852989285613L)
                        .put("mdaddr", "LOCK-$room").put("mdxh", "LK01-01-A").put("mdcode", "M$room").put("irb_id", room).put("attrib", 0))
                })
            }
            "/appxa/Basic/GetV2_irbList" -> ok(JSONArray().apply { (listOf(building, floor) + rooms.keys).forEach { put(irb(it)) } })
            "/appxa/Basic/GetV2_irbListAsId" -> ok(JSONArray().apply { irb(req.optString("irb_id").toLong())?.let { put(it) } })
            "/appxa/Basic/GetV2_itkpce" -> {
                val kpce = req.optString("kpce")
                val cid = (listOf(sid, building, floor) + rooms.keys).firstOrNull { kpce(it, 0) == kpce }
                    ?: return fail("kpce:$kpce 不存在")
                ok(itkpce(cid, 0))
            }
            "/appxa/Basic/GetV2_itkpceAsCid" -> ok(itkpce(req.optString("cid").toLong(), req.optInt("exid")))
            "/appxa/Work/ReqMakeKprm", "/appxa/Work/ReqMakeKpgmAsCut" -> {
                val room = req.getJSONObject("cmd").optString("tag_id").toLong()
                if (room !in rooms || req.getJSONObject("parmars").optString("inkp") != kpce(room, 0)) return fail("房间钥匙错误")
                val kprm = path.endsWith("Kprm")
                if (kprm && req.optString("unValid").isEmpty()) return fail("unValid不能为空")
                val logId = logIds.incrementAndGet()
                // Sealed content is a number below the guest key's modulus (which starts B8): the top bit stays clear.
                val content = if (kprm) MessageDigest.getInstance("SHA-384")
                    .digest("${req.optString("kpid")}|$room|${req.optString("unValid")}|$logId".toByteArray())
                    .also { it[0] = (it[0].toInt() and 0x7F).toByte() } else ByteArray(48)
                ok(JSONObject().put("xbreq", JSONObject().put("log_id", logId).put("funcode", if (kprm) "kprm" else "kpgm")
                    .put("hexs", JSONArray().put(JSONObject().put("sq", sector)
                        .put("hex", content.joinToString("-") { String.format("%02X", it) })))))
            }
            "/appxa/Work/CbXResponse" -> {
                reported[req.getLong("log_id")] = req.getInt("code")
                ok(JSONObject())
            }
            "/appxa/Work/ReqMakeOffline" -> {
                val room = req.getJSONObject("cmd").optString("tag_id").toLong()
                if (room !in rooms) return fail("rm_id:$room 非房间信息")
                val seed = if (req.optBoolean("once")) "once-${onceCounter.incrementAndGet()}" else "until-${req.optString("unValid")}"
                val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(kpce(room, 0).toByteArray(), "HmacSHA256")) }
                    .doFinal(seed.toByteArray())
                val pwd = (java.math.BigInteger(1, mac).mod(java.math.BigInteger.valueOf(100000000))).toString().padStart(8, '0')
                ok(JSONObject().put("pwd", pwd))
            }
            else -> fail("接口不存在")
        }
    }

    fun sid(appid: String) = appid.substring(3).toLong(16) - 11111111

    /** A node's 6-hex key code. */
    fun kpce(cid: Long, exid: Int): String =
        MessageDigest.getInstance("SHA-256").digest("$cid/$exid".toByteArray()).copyOf(3).joinToString("") { String.format("%02X", it) }

    private fun itkpce(cid: Long, exid: Int) = JSONObject().put("cid", cid).put("kpce", kpce(cid, exid)).put("exid", exid).put("attrib", 0)

    private fun irb(id: Long): JSONObject? {
        val node = JSONObject().put("irb_id", id).put("ep_id", 1).put("tag_id", id).put("dash", 0).put("rbspc_id", 0)
            .put("attrib", 0).put("mdac", 0).put("mdab", 0).put("mdcc", 0).put("mdad", 0).put("block", "1")
        return when (id) {
            building -> node.put("pid", 0).put("choice", 4).put("name", "1号楼").put("code", "B1").put("extjs", "")
            floor -> node.put("pid", building).put("choice", 5).put("name", "1层").put("code", "F1").put("extjs", "")
            in rooms -> node.put("pid", floor).put("choice", 6).put("name", rooms[id]).put("code", "R$id")
                .put("extjs", JSONObject().put("pub", JSONObject().put("1", JSONObject().put("ce", kpce(building, 0)))).toString())
            else -> null
        }
    }

    private fun ok(data: Any) = JSONObject().put("code", 1).put("msg", "ok").put("data", data).toString()

    private fun fail(msg: String) = JSONObject().put("code", 0).put("msg", msg).toString()
}
