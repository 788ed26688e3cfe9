/*
 * Wraps the vallerex card-reading library in one app-wide manager that reads ID cards over NFC and
 * reports results to Kotlin callbacks. The calls must come in order: initSetting builds the reader
 * and the success-sound player, initReadCard starts the library and gets its answer through
 * onResponse, and startReadCard reads from an NFC Intent. Every library event is posted to
 * mainHandler, so callbacks, read statistics and the sound all run on the main thread. On a
 * successful read the card data becomes a JSON string, and the counters feed a statistics log
 * line. releaseReadCard resets callbacks, counters, pending posts and the player.
 */
package com.example.card_plugin

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.vallerex.bean.IdCardData
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.listener.ReadCardListener
import com.vallerex.readcard.ReadCardOutMethod
import com.vallerex.readcard.ReadSettingBuilder
import com.vallerex.utils.BytesUtils
import java.io.FileOutputStream
import java.text.DecimalFormat
import org.json.JSONException
import org.json.JSONObject

/**
 * 身份证读卡管理类
 * 封装ReadCardOutMethod的使用
 */
class MyReadCardManager(private val context: Context) : InitListener {
    companion object {
        @Volatile
        private var instance: MyReadCardManager? = null

        /**
         * 获取单例实例
         */
        fun getInstance(context: Context): MyReadCardManager {
            return instance ?: synchronized(this) {
                instance ?: MyReadCardManager(context.applicationContext).also { 
                    instance = it 
                }
            }
        }

        /**
         * 销毁单例
         */
        fun destroy() {
            // Reader and player are released before the reference is dropped, so the next
            // getInstance builds a fresh manager that needs initSetting again.
            instance?.releaseReadCard()
            instance?.releasePlayer()
            instance = null
        }
    }

    lateinit var readCardOutMethod: ReadCardOutMethod
    protected lateinit var readSettingBuilder: ReadSettingBuilder
    var nfcPermissionCode = 1001
    /**
     * Main-looper handler that all listener events and onResponse are posted through;
     * releaseReadCard clears whatever is still queued on it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    
    /**
     * Set by initReadCard and invoked later from onResponse, not during the call.
     */
    private var initCallback: ((Boolean, String) -> Unit)? = null
    private var readCardCallback: ((Int, String, String?) -> Unit)? = null
    private var logCallback: ((String) -> Unit)? = null

    private var player: MediaPlayer? = null
    private val successSoundId = R.raw.read_success

    /**
     * Read statistics: readTime counts successes plus failure statuses, successTime counts
     * successes, allTime sums their distime, and smallTime is the fastest success, seeded at 1500
     * ms. releaseReadCard restores all four.
     */
    private var readTime = 0
    private var successTime = 0
    private var allTime: Long = 0
    private var smallTime: Long = 1500

    /**
     * 初始化设置
     */
    fun initSetting() {
        // Must run before initReadCard, startReadCard or stopReadCard, which all use
        // readCardOutMethod. Calling it again rebuilds both the reader and the player.
        readSettingBuilder = ReadCardManagerUtil.init.getReadSettingBuilder()
        readCardOutMethod = readSettingBuilder.buildCreate()
        initPlayer()
    }

    /**
     * 初始化音频播放器
     */
    private fun initPlayer() {
        try {
            // Releasing first keeps a repeated initPlayer from leaving the previous MediaPlayer
            // unreleased.
            releasePlayer()
            player = MediaPlayer.create(context.applicationContext, successSoundId)
            // Rewound, not reset: a reset player is idle and could not start for the next success.
            player?.setOnCompletionListener { mp ->
                mp.seekTo(0)
            }
            // Returning true marks the error as handled. Because the player is released and
            // nulled, playSuccessSound recreates it on the next success.
            player?.setOnErrorListener { mp, what, extra ->
                Log.e("MyReadCardManager", "音频播放错误: what=$what, extra=$extra")
                releasePlayer()
                true
            }
        } catch (e: Exception) {
            // A failed create leaves player null, so playSuccessSound retries creation later.
            Log.e("MyReadCardManager", "初始化音频播放器失败", e)
            player = null
        }
    }

    /**
     * 初始化读卡模块
     */
    fun initReadCard(callback: (Boolean, String) -> Unit) {
        // Without initSetting the callback gets false with a message at once and the library is
        // not touched.
        if (!::readCardOutMethod.isInitialized) {
            callback(false, "请先调用initBuilder()初始化构建器")
            Log.e("MyReadCardManager", "未初始化ReadSettingBuilder")
            return
        }
        
        this.initCallback = callback
        // This manager is passed as the InitListener, so the result arrives asynchronously through
        // onResponse.
        readCardOutMethod.readCardInit(this)
    }

    /**
     * 检查NFC支持情况
     */
    fun checkNfc(): Map<String, Any> {
        val result = ReadCardHelper.checkNfcSupport(context)
        return ReadCardHelper.convertNFCStatusToMap(result)
    }

    /**
     * 开始读卡
     */
    fun startReadCard(intent: Intent?, callback: (Int, String, String?) -> Unit, logCallback: ((String) -> Unit)? = null) {
        // A null intent returns silently, and the callback is never invoked.
        if (intent == null || readCardOutMethod == null) {
            return
        }
        this.readCardCallback = callback
        this.logCallback = logCallback
        // Each call replaces the stored callbacks. Every listener method posts its work to the
        // main thread before touching callbacks or counters.
        readCardOutMethod.readCardStart(intent, object : ReadCardListener {
            override fun onReadCardState(status: Int, msg: String?) {
                mainHandler.post {
                    appendLog("\n----------------------------\nstatus: $status  ，msg:$msg")
                    // Only the READCARD_FAILE status reaches the callback, as code -1 with the
                    // status code prefixed to msg and null data; other statuses are only logged.
                    if (status == StatusCode.READCARD_FAILE.code) {
                        showReadStats(false)
                        callback(-1, "${StatusCode.READCARD_FAILE.code}$msg", null)
                    }
                }
            }

            // Order on success: sound, statistics, JSON conversion, then the callback with code 1.
            override fun onReadIDCardSuccess(bean: IdCardData) {
                mainHandler.post {
                    playSuccessSound()
                    showReadStats(true, bean)
                    val jsonData = convertIdCardDataToJson(bean)
                    callback(1, "身份证读卡成功", jsonData)
                    appendLog("身份证读卡成功")
                }
            }

            // Async results are only logged and never reach the read callback.
            override fun onAsynResult(b: Boolean, msg: String?, reqid: String?) {
                mainHandler.post {
                    appendLog("\n----------------------------\n异步结果: $b\nmsg:$msg\nrequestId:$reqid")
                }
            }
        })
    }

    /**
     * 播放成功提示音
     */
    private fun playSuccessSound() {
        try {
            // Recreates the player if the error listener or a failed create cleared it. On an
            // exception, initPlayer rebuilds it so the next success has a fresh instance.
            if (player == null) {
                initPlayer()
            }
            player?.start()
        } catch (e: Exception) {
            Log.e("MyReadCardManager", "播放成功提示音失败", e)
            initPlayer()
        }
    }

    /**
     * 释放播放器资源
     */
    private fun releasePlayer() {
        player?.apply {
            // stop is called only while playing, then release. Nulling the field lets later calls
            // recreate the player.
            if (isPlaying) {
                stop()
            }
            release()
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
        // Clears callbacks and resets counters to their seeds. It removes queued main-thread posts
        // so no stale callback fires after release, then frees the player.
        readCardOutMethod.readCardReleaseDestory()
        initCallback = null
        readCardCallback = null
        logCallback = null
        readTime = 0
        successTime = 0
        allTime = 0
        smallTime = 1500
        mainHandler.removeCallbacksAndMessages(null)
        releasePlayer()
    }

    /**
     * Library init answer, posted to the main thread. Only ININ_OK and ININ_FAILE reach
     * initCallback; other codes are dropped.
     */
    override fun onResponse(code: Int, msg: String) {
        mainHandler.post {
            when (code) {
                StatusCode.ININ_OK.code -> initCallback?.invoke(true, msg)
                StatusCode.ININ_FAILE.code -> initCallback?.invoke(false, msg)
            }
        }
    }

    /**
     * The callback is optional; Logcat always gets the line.
     */
    private fun appendLog(log: String) {
        logCallback?.invoke(log)
        Log.d("MyReadCardManager", log)
    }

    /**
     * 保存指纹到文件
     */
    private fun saveFingerPrint(bean: IdCardData) {
        // An empty fingerprint writes nothing. A null external files directory makes !! throw,
        // which the catch below logs.
        if (bean.fingerPrint.size == 0) return
        try {
            val fp2Path = "${context.getExternalFilesDir(null)!!.absolutePath}/2.fp"
            val outStream = FileOutputStream(fp2Path)
            // Writes at most 512 bytes, overwriting 2.fp: a 600-byte print writes its first 512
            // bytes, and a 300-byte print writes all 300.
            if (bean.fingerPrint.size >= 512) {
                outStream.write(bean.fingerPrint.copyOfRange(0, 512))
            } else {
                outStream.write(bean.fingerPrint)
            }
            outStream.close()
            Log.e("------指纹----", BytesUtils.bytesToHexString(bean.fingerPrint))
        } catch (e: Exception) {
            Log.e("MyReadCardManager", "保存指纹失败", e)
        }
    }

    /**
     * 显示统计信息
     */
    private fun showReadStats(isSuccess: Boolean, bean: IdCardData? = null) {
        // A failure increments only readTime. A success with a bean increments both counters and
        // adds distime. time is this read's distime, or 0 for a failure.
        var time: Long = 0
        if (isSuccess) {
            if (bean != null) {
                successTime++
                readTime++
                allTime += bean.distime

                // The first success replaces the 1500 ms seed.
                if (successTime == 1 || bean.distime < smallTime) smallTime = bean.distime
                time = bean.distime
            }
        } else {
            readTime++
        }
        
        // Dividing by max(1, …) avoids zero before the first read or success. Example: 3 reads
        // with successes of 800 and 900 ms logs 66.67%, an average of 850.00 ms and a minimum of
        // 800 ms.
        appendLog(
            "\n----------------------------\n解码次数" + readTime +
                    "  解码成功次数" + Math.max(0, successTime) + "  解码时间：" + time + " ms" + "  \n成功率:" + keepTwoDecimalPlaces(
                Math.max(0, successTime) * 100.0 / Math.max(
                    1,
                    readTime
                )
            ) + "%" +
                    "   平均耗时：" + keepTwoDecimalPlaces(allTime.toDouble() / Math.max(1, successTime)) + "ms   " +
                    "最小耗时：" + smallTime + " ms\n"
        )
    }

    /**
     * 保留两位小数
     */
    private fun keepTwoDecimalPlaces(number: Double): String {
        try {
            // "#0.00" keeps at least one integer digit and exactly two decimals, so 0.5 becomes
            // "0.50". The separator follows the default locale.
            val decimalFormat = DecimalFormat("#0.00")
            return decimalFormat.format(number)
        } catch (e: Exception) {
            return number.toString()
        }
    }

    /**
     * 将身份证数据对象转换为JSON字符串
     */
    private fun convertIdCardDataToJson(bean: IdCardData): String {
        // Keys common to all card types come first, and the type-specific ones follow. On
        // JSONException the bean's toString replaces the JSON.
        return try {
            val json = JSONObject().apply {
                put("idNumber", bean.id)
                put("sex", bean.sex)
                put("issue", bean.issue)
                put("startDate", bean.startDate)
                put("endDate", bean.endDate)
                // Joins start and end dates with a hyphen, e.g. "20200101-20300101".
                put("validPeriod", "${bean.startDate}-${bean.endDate}")
                put("type", bean.type)
                put("fingerPrint", BytesUtils.bytesToHexString(bean.fingerPrint))
                // True only for a non-empty fingerprint array; an empty one also gives an empty
                // hex string above.
                put("hasFingerPrint", bean.fingerPrint.size != 0)

                try {
                    val birthday = bean.birthday ?: ""
                    // The first eight characters are split as 4-digit year, 2-digit month, 2-digit
                    // day: "19900315" gives 1990, 03, 15. A shorter or null birthday gives three
                    // empty strings.
                    if (birthday.length >= 8) {
                        put("birthdayYear", birthday.substring(0, 4))
                        put("birthdayMonth", birthday.substring(4, 6))
                        put("birthdayDay", birthday.substring(6, 8))
                    } else {
                        put("birthdayYear", "")
                        put("birthdayMonth", "")
                        put("birthdayDay", "")
                    }
                } catch (e: Exception) {
                    put("birthdayYear", "")
                    put("birthdayMonth", "")
                    put("birthdayDay", "")
                }

                // The foreign types join the Chinese and English names with no separator, use
                // nationality and leave address blank. A type outside these four adds no name,
                // nation or address keys.
                when (bean.type) {
                    StatusCode.CARD_IDCARD_FOREIGN.code,
                    StatusCode.CARD_IDCARD_FOREIGN_OLD.code -> {
                        put("name", bean.nameChinese + bean.nameEnglish)
                        put("nation", bean.nationlity)
                        put("address", "")
                    }
                    StatusCode.CARD_IDCARD.code,
                    StatusCode.CARD_IDCARD_GAT.code -> {
                        put("name", bean.name)
                        put("nation", bean.nation)
                        put("address", bean.address)
                    }
                }
            }
            json.toString()
        } catch (e: JSONException) {
            Log.e("MyReadCardManager", "身份证数据转JSON失败", e)
            bean.toString()
        }
    }
}
