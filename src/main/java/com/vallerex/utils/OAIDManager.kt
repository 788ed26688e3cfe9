/*
 * Builds one device identifier string by trying several sources in a fixed order and tagging each
 * result with a prefix that marks its source. getOAID first tries a hardware serial taken from
 * Build, system properties or gsm.serial. On model V9100 it tries a ControlDevice-based serial
 * instead. Otherwise it tries the OAID and then the IMEI from the DeviceIdentifier library when
 * that class is present. Exceptions in each stage are caught and logged, so control falls through
 * to a last-resort hash of build properties, which is computed once and cached in the companion's
 * shared pseudoId.
 */
package com.vallerex.utils

import android.content.Context
import android.hardware.ControlDevice
import android.os.Build
import android.text.TextUtils
import com.vallerex.encryption.md5.MD5Util
import com.github.gzuliyujiang.oaid.DeviceID
import com.github.gzuliyujiang.oaid.DeviceIdentifier
import java.lang.reflect.Method
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Arrays
import java.util.Locale
import java.util.UUID

class OAIDManager {

    companion object{
        @JvmStatic
        val init: OAIDManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED){
            OAIDManager()
        }
        /**
         * Cache for pseudoID(), shared by every instance; it stays null until getPseudoID first
         * runs.
         */
        var pseudoId: String? = null
    }

    /**
     * 获取设备标识
     */
     fun getOAID(context: Context):String{
        try {
            LogUtils.e("设备BRAND:${Build.BRAND}, MODEL:${Build.MODEL}")
            //设备SN
            val serialNumber = getDeviceId(context)
            if (!TextUtils.isEmpty(serialNumber) && "unknown" != serialNumber) {
                // The value from getDeviceId already starts with "10"; at 60 chars or more it
                // becomes "10" plus an MD5 of the whole string. For example, a 16-char serial
                // gives 2+16+32 = 50 chars and is returned unchanged.
                return if (serialNumber.length>=60){
                    "10"+MD5Util.stringMD5(serialNumber)
                }else{
                    serialNumber
                }
            }
            LogUtils.e("未获取到设备原SN")
            // For V9100 this branch always returns, either "40" plus a hash or "", so the OAID,
            // IMEI and pseudo-ID fallbacks are never reached on that model.
            if (Build.MODEL.uppercase(Locale.ROOT) == "V9100"){
                try {
                    // The class is checked by name before it is constructed, so the ControlDevice
                    // code runs only when that class is on the classpath.
                    if (isClassExists("android.hardware.ControlDevice")) {
                        val device = ControlDevice(context)
                        val userkey = device.getUserkey("ro.serialno")
                        val systemNuber = device.getSystemNuber(1)
                        // Userkey and system number are joined in that order, and any empty or
                        // "unknown" part is skipped; the join is hashed together with model, brand
                        // and board.
                        var sn = ""
                        if (!TextUtils.isEmpty(userkey) && "unknown" != userkey) {
                            sn += userkey
                        }
                        if (!TextUtils.isEmpty(systemNuber) && "unknown" != systemNuber) {
                            sn += systemNuber
                        }
                        if (sn != "") {
                            return "40" + (sn + Build.MODEL + Build.BRAND + Build.BOARD).md5()
                        }
                    } else {
                        LogUtils.e("未导入ControlDevice库，无法获取SN")
                    }
                } catch (e: Exception) {
                    // 获取失败时返回空
                }
                return ""
            }
            if (isClassExists("com.github.gzuliyujiang.oaid.DeviceIdentifier")){
                try {
                    //OAID
                    val supported = DeviceID.supportedOAID(context)
                    if (supported){
                        LogUtils.e("设备支持OAID/AAID")
                        val oaid = DeviceIdentifier.getOAID(context)
                        // An OAID is rejected if it is empty, "unknown", starts with "0123456789",
                        // or starts with eight zeros once hyphens are removed; a rejected value
                        // falls through to the IMEI.
                        if (!TextUtils.isEmpty(oaid)&&"unknown" != oaid&&!oaid.startsWith("0123456789")&&!oaid.replace("-","").startsWith("00000000")){
                            return if (oaid.length>=60){
                                "oaid${MD5Util.stringMD5(oaid)}"
                            }else{
                                "oaid${oaid}"
                            }
                        }
                    }
                    //IMEI
                    val imei = DeviceIdentifier.getIMEI(context)
                    // Same rejection rules as the OAID, written as a negated OR.
                    if (!(TextUtils.isEmpty(imei)||"unknown" == imei||imei.startsWith("0123456789")||imei.replace("-","").startsWith("00000000"))){
                        return if (imei.length>=60){
                            "imei"+MD5Util.stringMD5(imei)
                        }else{
                            "imei${imei}"
                        }
                    }
                }catch (e:Exception){
                    LogUtils.e("获取OAID/AAID/IMEI出现异常：${e.message}")
                }
            }else{
                LogUtils.e("未导入Android_CN_OAID库，无法获取OAID")
            }
        } catch (e: Exception) {
            LogUtils.e("获取SN出现异常：${e.message}")
        }
        // Reached whenever no earlier source returned. pseudoID normally yields a non-empty digit
        // string, giving "20" plus its MD5; otherwise the build UUID is hashed under "uid".
        val pseudoID = getPseudoID()
        return if (TextUtils.isEmpty(pseudoID) || "unknown" == pseudoID){
            "uid"+ getDeviceUUID().replace("-","").md5()
        }else{
            "20" + pseudoID.md5()
        }
    }

    /**
     * Uses the raw serial, falling back to the gsm.serial property cut at its first space. A
     * usable value is returned as "10" + serial + MD5 of the build UUID, or "10" + serial when the
     * UUID is empty; anything else gives "".
     */
    private fun getDeviceId(context: Context): String {
        var pseudoId = getDeviceSN()
        try {
            if (TextUtils.isEmpty(pseudoId)|| "unknown" == pseudoId || pseudoId.startsWith("0123456789")){
                pseudoId = getSystemProperties("gsm.serial","")
                val split = pseudoId.split(" ")
                pseudoId = split[0]
            }
        } catch (e: Exception) {
            pseudoId = ""
        }
        return if (pseudoId.isNotEmpty()&&pseudoId != "unknown"&&!pseudoId.startsWith("0123456789")) {
            val uuid = getDeviceUUID().replace("-","")
            if (uuid.isNotEmpty()){
                "10"+pseudoId+uuid.md5()
            }else{
                "10"+pseudoId
            }
        }else ""
    }

    /**
     * Tries Build.SERIAL, then ro.serialno through reflection, then Build.getSerial(). Any
     * exception at any step, such as one from Build.getSerial, makes the result "".
     */
    private fun getDeviceSN(): String {
         return try {
            var serial = Build.SERIAL
            if (serial=="" || serial =="unknown") {
                val c: Class<*> = Class.forName("android.os.SystemProperties")
                val get: Method = c.getMethod("get", String::class.java)
                serial = get.invoke(c, "ro.serialno") as String
            }
            if (serial=="" || serial =="unknown"){
                serial = Build.getSerial()
            }
            serial
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Each of the eight length % 10 terms lies in 0..9, so the sum lies in 0..72 and fills the
     * UUID's high half, while Build.SERIAL's hash fills the low half. If every length ends in 5,
     * for example, the sum is 40.
     */
    private fun getDeviceUUID(): String {
        return try {
            val devIDShort: Int =
                    Build.BOARD.length % 10 + Build.BRAND.length % 10 + Build.DEVICE.length % 10 +
                    Build.HARDWARE.length % 10 + Build.ID.length % 10 + Build.MODEL.length % 10 +
                    Build.PRODUCT.length % 10 + Build.SERIAL.length % 10
            val uuid = UUID(devIDShort.hashCode().toLong(), Build.SERIAL.hashCode().toLong())
            uuid.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }
    /**
     * 获取缓存的设备伪ID
     */
    private fun getPseudoID(): String {
        // Double-checked initialisation under the class lock, so pseudoID() is computed at most
        // once per process in the normal case.
        if (pseudoId==null){
            synchronized(OAIDManager::class.java){
                if (pseudoId==null){
                    pseudoId = pseudoID()
                }
            }
        }
        if (pseudoId==null){
            pseudoId = ""
        }
        return pseudoId?:""
    }

    /**
     * 获取系统属性
     */
   private fun getSystemProperties(key: String,defValue:String = ""):String{
       try {
           val c: Class<*> = Class.forName("android.os.SystemProperties")
           val get: Method = c.getMethod("get", String::class.java, String::class.java)
           // A missing key returns "unknown", not defValue; defValue is used only when reflection
           // throws.
           return get.invoke(c, key, "unknown") as String
       }catch (e:Exception){
           return defValue
       }
   }

    /**
     * 字符串 MD5
     */
    private fun String.md5(): String {
        // Empty input gives "", not the digest of an empty string.
        if (isEmpty()) {
            return ""
        }
        try {
            val instance: MessageDigest = MessageDigest.getInstance("MD5")
            val digest:ByteArray = instance.digest(toByteArray(Charsets.UTF_8))
            var md5Str = ""
            var tempValue: Int
            for (i in digest.indices){
                // Masking keeps negative bytes in 0..255, and single hex digits are zero-padded
                // (0x0a becomes "0a"), so the result is always 32 lowercase hex chars.
                tempValue = digest[i].toInt() and 0xff
                var tempStr = Integer.toHexString(tempValue)
                if (tempStr.length == 1){
                    tempStr = "0$tempStr"
                }
                md5Str += tempStr
            }
            return md5Str
        }catch (e:NoSuchAlgorithmException){
            e.printStackTrace()
        }
        return ""
    }

    /**
     * 获取设备伪ID
     */
    private fun pseudoID(): String {
        // Appends one digit per property, fifteen in all. For example, BOARD "msm8953" has length
        // 7 and appends "7". An exception leaves only the digits appended before it.
        val devIDShort = StringBuilder()
        try {
            devIDShort.append((Build.BOARD.length % 10))
            devIDShort.append((Arrays.deepToString(Build.SUPPORTED_ABIS)).length % 10)
            devIDShort.append((Build.DEVICE.length % 10))
            devIDShort.append((Build.DISPLAY.length % 10))
            devIDShort.append((Build.HOST.length % 10))
            devIDShort.append((Build.ID.length % 10))
            devIDShort.append((Build.MANUFACTURER.length % 10))
            devIDShort.append((Build.BRAND.length % 10))
            devIDShort.append((Build.MODEL.length % 10))
            devIDShort.append(( Build.PRODUCT.length % 10))
            devIDShort.append((Build.BOOTLOADER.length % 10))
            devIDShort.append((Build.HARDWARE.length % 10))
            devIDShort.append(( Build.TAGS.length % 10))
            devIDShort.append(( Build.TYPE.length % 10))
            devIDShort.append(( Build.USER.length % 10))
        } catch (e: Exception) {
            // 忽略，返回已拼接的部分
        }
        return devIDShort.toString()
    }

    /**
     * Only ClassNotFoundException is caught; any other failure while loading the class propagates
     * to the caller.
     */
    fun  isClassExists(className: String): Boolean {
        return try {
            Class.forName(className)
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

}
