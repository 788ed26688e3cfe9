/*
 * Assembles the JSON strings that the reader sends to the server. The two body builders and
 * buildLoginData read shared settings from SpManager and Constant. All three ask getCardPrefix for
 * an sdkCode, which is added only when it is non-null. getCardPrefix and buildLoginData branch on
 * NativeUtils.isKey(). The body builders pass the payload through NativeUtils.EncodeTea and
 * serialize a HashMap with Gson.
 */
package draraTra.draraTra.readcard

import android.os.Build

import com.vallerex.cache.SpManager
import com.vallerex.constants.Constant
import com.vallerex.enums.DecodeImageType
import com.vallerex.jni.NativeUtils
import com.vallerex.utils.JsonUtils
import com.vallerex.utils.LogUtils

import java.util.HashMap

import org.json.JSONObject

/**
 * 构建请求体的工具类
 */
object RequestBuilder {
    
    /**
     * 构建请求体
     * @param byteArray 二进制数据
     * @param type 数据类型
     * @return 请求体JSON字符串
     */
    fun buildRequestBody(byteArray: ByteArray, type: String): String? {
        // Stays null when building the map throws, for example in EncodeTea. A Gson failure
        // instead yields "", so callers can tell the two failures apart.
        var requestBody: String? = null
        try {
            // 加密数据
            val encodeBytes = NativeUtils.EncodeTea(byteArray)
            
            // 构建请求Map
            val postMap = HashMap<String, Any>()
            postMap["data"] = encodeBytes
            // In async mode the caller's type is ignored and replaced by the server-decode finger
            // type.
            postMap["type"] = if (Constant.isAsyn) 
                DecodeImageType.SERVER_DECODE_FINGER.codeTypeName 
            else 
                type
            postMap["token"] = SpManager.token
            postMap["deviceNumber"] = SpManager.deviceId
            
            // hardwareNumber is sent only when it is non-empty.
            if (Constant.hardwareNumber.isNotEmpty()) {
                postMap["hardwareNumber"] = Constant.hardwareNumber
            }
            
            postMap["asyn"] = Constant.isAsyn.toString()
            
            // 添加SDK代码前缀
            getCardPrefix()?.let { prefix ->
                postMap["sdkCode"] = prefix
            }
            
            // 转换为JSON字符串
            requestBody = try {
                JsonUtils.gson.toJson(postMap)
            } catch (e: Exception) {
                LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
                ""
            }
        } catch (e: Exception) {
            LogUtils.i("readcard", "dn码异常" + e.message)
        }
        return requestBody
    }
    
    /**
     * 构建请求体（带标志位）
     * @param byteArray 二进制数据
     * @param type 数据类型，默认"BBB2"
     * @param isEncode 是否加密，默认true
     * @return 请求体JSON字符串
     */
    fun buildRequestBodyWithFlag(byteArray: ByteArray, type: String = "BBB2", isEncode: Boolean = true): String? {
        var result: String? = null
        try {
            val postMap = HashMap<String, Any>()
            when {
                // An empty array leaves out the data key entirely rather than sending empty data.
                byteArray.isEmpty() -> Unit
                isEncode -> {
                    val encodeBytes = NativeUtils.EncodeTea(byteArray)
                    postMap["data"] = encodeBytes
                }
                else -> postMap["data"] = byteArray
            }
            postMap["type"] = type
            postMap["token"] = SpManager.token
            
            // 添加SDK代码前缀
            getCardPrefix()?.let { prefix ->
                postMap["sdkCode"] = prefix
            }
            
            result = try {
                JsonUtils.gson.toJson(postMap)
            } catch (e: Exception) {
                LogUtils.e("JsonUtils", "数据解析错误： " + e.message)
                ""
            }
        } catch (e: Exception) {
            LogUtils.i("readcard", "dn码异常" + e.message)
        }
        return result
    }
    
    /**
     * 获取读卡器前缀
     * @param hardwareNumber 硬件序列号
     * @return 前缀字符串
     */
    fun getCardPrefix(hardwareNumber: String = Constant.hardwareNumber): String? {
        // Without a key, no prefix is produced, and callers then omit sdkCode.
        if (NativeUtils.isKey()) {
            try {
                // 按读卡器类型的枚举序号选择前缀
                when (Constant.READCARD_TYPE.ordinal) {
                    // The prefix is chosen by the position of READCARD_TYPE in its enum. For
                    // example, at ordinal 0 "FF01..." gives "B8" and "A3..." gives "A3".
                    0, 3, 21 -> return if (hardwareNumber.startsWith("FF")) "B8" else hardwareNumber.substring(0, 2)
                    1 -> return "NFC"
                    2 -> {
                        // At ordinal 2, a number starting with "B8" or "FF" gives "B6C", and
                        // "C5..." gives "C5".
                        return if (hardwareNumber.startsWith("B8") || hardwareNumber.startsWith("FF")) "B6C" 
                        else hardwareNumber.substring(0, 2)
                    }
                    6 -> return "BE"
                    7 -> return "B8"
                    8 -> return "PPNFC"
                    16, 17 -> return "F402"
                    10, 12 -> return "DH01"
                    11, 13 -> return "DH02"
                    else -> return null
                }
            } catch (e: Exception) {
                // substring throws when hardwareNumber is shorter than two characters, for example
                // empty; that case returns "0" instead of null.
                return "0"
            }
        } else {
            return null
        }
    }
    
    /**
     * 构建登录请求数据
     * @param deviceNumber 设备号
     * @param hardwareNumber 硬件序列号
     * @return 登录请求数据JSON字符串
     */
    fun buildLoginData(deviceNumber: String = "", hardwareNumber: String = Constant.hardwareNumber): String {
        try {
            val `object` = JSONObject()
            `object`.put("type", "login")
            `object`.put("deviceNumber", deviceNumber)
            `object`.put("sdkVersion", "4.2.4")
            `object`.put("deviceName", Build.MODEL)
            
            // With a key, the request carries appId, appKey, the timestamp under two spellings,
            // and a sign computed from appKey and the same timestamp. Without a key, it carries
            // appId only.
            if (NativeUtils.isKey()) {
                val timeStamp = System.currentTimeMillis().toString()
                `object`.put("appId", SpManager.appid)
                val appKey = SpManager.appkey
                `object`.put("appKey", appKey)
                `object`.put("timestamp", timeStamp)
                `object`.put("timeStamp", timeStamp)
                `object`.put("sign", NativeUtils.sign(appKey, timeStamp))
                
                // 添加SDK代码前缀
                getCardPrefix()?.let { prefix ->
                    `object`.put("sdkCode", prefix)
                }
            } else {
                val appId = SpManager.appid
                `object`.put("appId", appId)
            }
            
            `object`.put("asyn", Constant.isAsyn.toString())
            
            // hardwareVersion is sent only together with a non-empty hardwareNumber.
            if (hardwareNumber.isNotEmpty()) {
                `object`.put("hardwareNumber", hardwareNumber)
                `object`.put("hardwareVersion", Constant.firmwareVersion)
            }
            
            val loginData = `object`.toString()
            // 日志中不输出密钥与签名
            val logData = JSONObject(loginData)
            logData.remove("appKey")
            logData.remove("sign")
            LogUtils.i("readcard", "login data :$logData")
            return loginData
        } catch (e: Exception) {
            // Any failure gives an empty string, not null, and that empty string then becomes the
            // POST body.
            return ""
        }
    }
    
}
