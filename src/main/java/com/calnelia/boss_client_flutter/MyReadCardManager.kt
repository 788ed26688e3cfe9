/*
 * Wraps a card-reading SDK in a process-wide singleton that reads identity cards and hands each
 * result to a caller as a status code, a message and, on success, a JSON string. Call initSetting
 * first: it builds the reader from ReadCardManagerUtil's settings builder and prepares the success
 * sound, and initReadCard, startReadCard, stopReadCard and releaseReadCard all use that reader.
 * SDK listener results are posted to the main thread. There they play the sound, update the read
 * statistics, log, and call the caller's callback. releaseReadCard or destroy tears everything
 * down and resets the counters.
 */
package com.calnelia.boss_client_flutter

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log

import com.vallerex.bean.IdCardData
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.readcard.ReadCardOutMethod
import com.vallerex.readcard.ReadSettingBuilder
import com.vallerex.utils.BytesUtils

import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.text.DecimalFormat

import kotlin.math.max

import org.json.JSONException
import org.json.JSONObject

/**
 * 其他身份读卡
 * 
 */
class MyReadCardManager(private val context: Context) : InitListener {
    
    /**
     * 主线程Handler
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    
    /**
     * 统计
     */
    private var successTime = 0
    /**
     * readTime counts every finished decode, success or failure, while allTime sums only
     * successful durations in milliseconds.
     */
    private var readTime = 0
    private var allTime = 0L
    private var smallTime = 1500L
    
    /**
     * 读卡对象
     */
    lateinit var readCardOutMethod: ReadCardOutMethod
    
    /**
     * 设置构建器
     */
    protected lateinit var readSettingBuilder: ReadSettingBuilder
    
    /**
     * 初始化回调
     */
    private var initCallback: ((Boolean, String) -> Unit)? = null
    
    /**
     * 读卡回调
     */
    private var readCardCallback: ((Int, String, String?) -> Unit)? = null
    
    /**
     * 日志回调
     */
    private var logCallback: ((String) -> Unit)? = null
    
    /**
     * 音频播放器
     */
    private var player: MediaPlayer? = null
    
    /**
     * 成功提示音资源ID
     */
    private val successSoundId: Int = R.raw.read_success
    
    /**
     * NFC权限请求码
     */
    var nfcPermissionCode: Int = 1001
    
    companion object {
        @Volatile
        private var INSTANCE: MyReadCardManager? = null
        
        /**
         * 获取单例实例
         */
        fun getInstance(context: Context): MyReadCardManager {
            // The instance is checked once without the lock and again inside it, so two racing
            // threads still create only one manager; it keeps the application context rather than
            // the caller's.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: MyReadCardManager(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
        
        /**
         * 销毁单例实例
         */
        fun destroy() {
            // releaseReadCard touches the lateinit reader, so destroy expects initSetting to have
            // run on the instance.
            INSTANCE?.releaseReadCard()
            INSTANCE?.releasePlayer()
            INSTANCE = null
        }
    }
    
    /**
     * 初始化设置
     */
    fun initSetting() {
        // The reader built here is reused by every later call until initSetting runs again.
        readSettingBuilder = ReadCardManagerUtil.init.readSettingBuilder
        
        readCardOutMethod = readSettingBuilder.buildCreate()
        
        // 初始化音频播放器
        initPlayer()
    }
    
    /**
     * 初始化音频播放器
     */
    private fun initPlayer() {
        try {
            // Dropping any earlier player first keeps repeated initSetting calls from holding
            // several MediaPlayer instances.
            releasePlayer()
            player = MediaPlayer.create(context.applicationContext, successSoundId)
            // Rewound, not reset: a reset player is idle and could not start for the next success.
            player?.setOnCompletionListener {
                it.seekTo(0)
            }
            // Returning true marks the error as handled; the player is released, so the next
            // playSuccessSound sees null and builds a new one.
            player?.setOnErrorListener { _, what, extra ->
                Log.e("MyReadCardManager", "音频播放错误: what=$what, extra=$extra")
                releasePlayer()
                true
            }
        } catch (e: Exception) {
            Log.e("MyReadCardManager", "初始化音频播放器失败", e)
            player = null
        }
    }
    
    /**
     * 初始化读卡
     */
    fun initReadCard(callback: (Boolean, String) -> Unit) {
        // On this early failure the callback is called at once and is not stored for onResponse.
        if (!this::readCardOutMethod.isInitialized) {
            callback(false, "请先调用initBuilder()初始化构建器")
            Log.e("MyReadCardManager", "未初始化ReadSettingBuilder")
            return
        }
        this.initCallback = callback
        readCardOutMethod.readCardInit(this)
    }
    
    /**
     * 开始读卡
     */
    fun startReadCard(intent: Intent?, callback: (Int, String, String?) -> Unit, logCallback: ((String) -> Unit)? = null) {
        // A null intent returns without calling the callback at all.
        if (intent == null || readCardOutMethod == null) {
            return
        }
        
        // Each start replaces both callbacks, and appendLog always uses the latest log callback.
        this.readCardCallback = callback
        this.logCallback = logCallback
        
        readCardOutMethod.readCardStart(intent, object : ReadCardListener {
            override fun onReadCardState(status: Int, msg: String?) {
                // Every listener result is posted to the main thread, so the callbacks, the log
                // and the counters in showReadStats are only touched there.
                mainHandler.post {
                    appendLog("\n----------------------------\nstatus: $status  ，msg:$msg")
                    // Only the failure status reaches the caller, with the code and msg joined
                    // with no separator; every other status is only logged.
                    if (status == StatusCode.READCARD_FAILE.code) {
                        showReadStats(false)
                        callback(-1, "${StatusCode.READCARD_FAILE.code}$msg", null)
                    }
                }
            }
            
            // On success the order is sound, statistics, JSON conversion, then the callback with
            // code 1.
            override fun onReadIDCardSuccess(bean: IdCardData) {
                mainHandler.post {
                    // 播放成功提示音
                    playSuccessSound()
                    showReadStats(true, bean)
                    
                    // 通过回调返回结果
                    val jsonData = convertIdCardDataToJson(bean)
                    callback(1, "身份证读卡成功", jsonData)  // 成功返回码为1
                    
                    appendLog("身份证读卡成功")
                }
            }
            
            // Asynchronous results are only logged and never reach the caller's callback.
            override fun onAsynResult(isSuccess: Boolean, msg: String?, requestId: String?) {
                mainHandler.post {
                    appendLog("\n----------------------------\n异步结果: $isSuccess\nmsg:$msg\nrequestId:$requestId")
                }
            }
        })
    }
    
    /**
     * 播放成功提示音
     */
    private fun playSuccessSound() {
        try {
            // The player is rebuilt lazily when a release or an error has left it null.
            if (player == null) {
                initPlayer()
            }
            player?.start()
        } catch (e: Exception) {
            Log.e("MyReadCardManager", "播放成功提示音失败", e)
            // After a failed start the player is rebuilt for the next success, so this tone is
            // skipped.
            initPlayer()
        }
    }
    
    /**
     * 释放播放器
     */
    private fun releasePlayer() {
        player?.let {
            if (it.isPlaying) {
                it.stop()
            }
            it.release()
        }
        player = null
    }
    
    /**
     * 停止读卡
     */
    fun stopReadCard() {
        readCardOutMethod.readCardStop()
    }
    
    /**
     * 释放读卡资源
     */
    fun releaseReadCard() {
        // removeCallbacksAndMessages drops posted listener results that have not run yet. Those
        // lambdas hold the startReadCard callback directly, so clearing the fields alone would not
        // stop them reaching the caller.
        readCardOutMethod.readCardReleaseDestory()
        initCallback = null
        readCardCallback = null
        logCallback = null
        successTime = 0
        readTime = 0
        allTime = 0L
        // The first success after this replaces the 1500 ms seed.
        smallTime = 1500L
        mainHandler.removeCallbacksAndMessages(null)
        releasePlayer()
    }
    
    /**
     * InitListener接口实现：初始化回调
     */
    override fun onResponse(code: Int, msg: String) {
        // Codes other than ININ_OK and ININ_FAILE are ignored, and nothing is called if no
        // initCallback is stored.
        mainHandler.post {
            if (code == StatusCode.ININ_OK.code) {
                initCallback?.invoke(true, msg)
            } else if (code == StatusCode.ININ_FAILE.code) {
                initCallback?.invoke(false, msg)
            }
        }
    }
    
    /**
     * 添加日志
     */
    private fun appendLog(log: String) {
        // The line goes to Logcat even when no log callback is set.
        logCallback?.invoke(log)
        Log.d("MyReadCardManager", log)
    }
    
    /**
     * 保存指纹文件
     */
    private fun saveFingerPrint(bean: IdCardData) {
        // Only the first 512 bytes are written to 2.fp in the app's external files directory. A
        // null directory throws at the !! and ends up in the catch.
        if (bean.fingerPrint.isNotEmpty()) {
            try {
                val destPath = context.getExternalFilesDir(null)!!.absolutePath + "/2.fp"
                val fos = FileOutputStream(destPath)
                if (bean.fingerPrint.size >= 512) {
                    fos.write(bean.fingerPrint.copyOfRange(0, 512))
                } else {
                    fos.write(bean.fingerPrint)
                }
                fos.close()
                Log.e("------指纹----", BytesUtils.bytesToHexString(bean.fingerPrint))
            } catch (e: Exception) {
                Log.e("MyReadCardManager", "保存指纹失败", e)
            }
        }
    }
    
    /**
     * 统计
     */
    private fun showReadStats(isOK: Boolean, bean: IdCardData? = null) {
        // Example: a success in 800 ms, a failure, then a success in 600 ms gives readTime 3 and
        // successTime 2. That is a success rate of 66.67%, an average of 1400 / 2 = 700.00 ms and
        // a minimum of 600 ms. A failure shows a decode time of 0. A success with a null bean
        // changes no counter.
        var distime = 0L
        if (isOK) {
            if (bean != null) {
                successTime++
                readTime++
                allTime += bean.distime
                // Checking for the first success makes it replace the 1500 ms seed even when
                // slower, so a first read of 2000 ms sets the minimum to 2000.
                if (successTime == 1 || bean.distime < smallTime) {
                    smallTime = bean.distime
                }
                distime = bean.distime
            }
        } else {
            readTime++
        }
        appendLog(
            "\n----------------------------\n解码次数${readTime}  " +
                    "解码成功次数${max(0, successTime)}" +
                    "  解码时间：${distime} ms  " +
                    "\n成功率:${keepTwoDecimalPlaces(max(0, successTime) * 100.00 / max(1, readTime))}%" +
                    "   平均耗时：${keepTwoDecimalPlaces(allTime.toDouble() / max(1, successTime))}" +
                    "ms   最小耗时：$smallTime ms\n"
        )
    }
    
    /**
     * 保留两位小数
     */
    private fun keepTwoDecimalPlaces(number: Double): String {
        return try {
            // The pattern keeps at least one integer digit and exactly two decimals, so 0.5 prints
            // as 0.50 and 66.666… as 66.67.
            val df = DecimalFormat("#0.00")
            df.format(number)
        } catch (e: Exception) {
            number.toString()
        }
    }
    
    /**
     * 将IdCardData数据转为JSON
     */
    private fun convertIdCardDataToJson(bean: IdCardData): String {
        // Any JSONException thrown while building falls back to the bean's toString(), so the
        // caller always gets a string.
        return try {
            val jsonObject = JSONObject()
            
            // 基本信息字段
            jsonObject.put("idNumber", bean.id)
            jsonObject.put("sex", bean.sex)
            jsonObject.put("issue", bean.issue)
            jsonObject.put("startDate", bean.startDate)
            jsonObject.put("endDate", bean.endDate)
            // validPeriod joins start and end with a hyphen, whatever their format.
            jsonObject.put("validPeriod", "${bean.startDate}-${bean.endDate}")
            jsonObject.put("type", bean.type)
            
            // 指纹数据转为Hex字符串
            jsonObject.put("fingerPrint", BytesUtils.bytesToHexString(bean.fingerPrint))
            jsonObject.put("hasFingerPrint", bean.fingerPrint.isNotEmpty())
            
            // 出生日期字段
            try {
                val birthday = bean.birthday ?: ""
                jsonObject.put("birthday", birthday)
                
                // 如果出生日期格式正确，提取年月日
                if (birthday.length >= 8) {
                    val year = birthday.substring(0, 4)
                    val month = birthday.substring(4, 6)
                    val day = birthday.substring(6, 8)
                    jsonObject.put("birthdayYear", year)
                    jsonObject.put("birthdayMonth", month)
                    jsonObject.put("birthdayDay", day)
                } else {
                    jsonObject.put("birthdayYear", "")
                    jsonObject.put("birthdayMonth", "")
                    jsonObject.put("birthdayDay", "")
                }
            } catch (e: Exception) {
                jsonObject.put("birthday", "")
                jsonObject.put("birthdayYear", "")
                jsonObject.put("birthdayMonth", "")
                jsonObject.put("birthdayDay", "")
            }
            
            // 卡类型编号
            val cardTypeNum = when (bean.type) {
                5 -> 5
                6 -> 6
                1081, 1083 -> 8
                1082 -> 9
                else -> 1
            }
            jsonObject.put("cardType", cardTypeNum)
            
            // 根据卡类型添加不同字段
            when (bean.type) {
                // For these types the Chinese and English names are joined with no separator,
                // nationlity fills nation, and address is left empty.
                StatusCode.CARD_IDCARD_FOREIGN.code,
                StatusCode.CARD_IDCARD_FOREIGN_OLD.code -> {
                    jsonObject.put("name", bean.nameChinese + bean.nameEnglish)
                    jsonObject.put("nation", bean.nationlity)
                    jsonObject.put("address", "")
                }
                // These fields are put as they are. JSONObject.put with a null value removes the
                // key, whereas the else branch writes empty strings instead.
                StatusCode.CARD_IDCARD.code,
                StatusCode.CARD_IDCARD_GAT.code -> {
                    jsonObject.put("name", bean.name)
                    jsonObject.put("nation", bean.nation)
                    jsonObject.put("address", bean.address)
                }
                else -> {
                    jsonObject.put("name", bean.name ?: "")
                    jsonObject.put("nation", bean.nation ?: "")
                    jsonObject.put("address", bean.address ?: "")
                }
            }
            
            // 照片转Base64
            val bitmap = bean.bitmap
            if (bitmap != null) {
                try {
                    val baos = ByteArrayOutputStream()
                    // PNG is lossless, so the quality argument has no effect. NO_WRAP keeps the
                    // Base64 text free of line breaks inside the JSON.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
                    val photoBytes = baos.toByteArray()
                    val base64Photo = Base64.encodeToString(photoBytes, Base64.NO_WRAP)
                    jsonObject.put("photo", base64Photo)
                    baos.close()
                } catch (e: Exception) {
                    Log.e("MyReadCardManager", "照片转Base64失败", e)
                    // A failed photo conversion leaves photo empty but still returns the rest of
                    // the JSON.
                    jsonObject.put("photo", "")
                }
            } else {
                jsonObject.put("photo", "")
            }
            
            jsonObject.toString()
        } catch (e: JSONException) {
            Log.e("MyReadCardManager", "身份证数据转JSON失败", e)
            // 如果JSON转换失败，返回原始toString()数据
            bean.toString()
        }
    }
}
