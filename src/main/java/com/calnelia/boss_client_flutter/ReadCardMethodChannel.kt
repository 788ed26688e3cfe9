/*
 * Bridges Flutter and native card reading over two channels: "read_card_plugin" carries method
 * calls and "read_card_plugin/event" carries pushed results. Construction registers both channels
 * and stores the object as the static instance, so other native code can reach it through
 * getInstance and push results with sendReadCardResult. Results reach Dart only while a listener
 * is subscribed, because the event sink is set in onListen and cleared in onCancel.
 */
package com.calnelia.boss_client_flutter

import android.content.Context
import android.content.Intent
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class ReadCardMethodChannel(
    messenger: BinaryMessenger,
    private val mainActivity: MainActivity
) : MethodChannel.MethodCallHandler {

    private var channel: MethodChannel = MethodChannel(messenger, "read_card_plugin")

    private val context: Context = mainActivity

    private var readCardEventSink: EventChannel.EventSink? = null

    private val READ_CARD_CHANNEL_NAME = "read_card_plugin/event"

    init {
        // Each construction overwrites the static reference, so getInstance returns the most
        // recently created channel object, or null before any exists.
        instance = this

        channel.setMethodCallHandler(this)

        initReadCardEventChannel(messenger)
    }

    private fun initReadCardEventChannel(messenger: BinaryMessenger) {

        EventChannel(
            messenger,
            READ_CARD_CHANNEL_NAME
        ).setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                readCardEventSink = events
            }

            override fun onCancel(arguments: Any?) {
                readCardEventSink = null
            }
        })

    }


    companion object {
        @Volatile
        private var instance: ReadCardMethodChannel? = null

        /**
         * 对外暴露的 getter
         */
        fun getInstance(): ReadCardMethodChannel? {
            return instance
        }
    }

    /**
     * 外部可调用的发送读卡数据的方法
     */
    fun sendReadCardResult(code: Int, msg: String, cardData: String?) {
        // The event is a map with the keys code, msg and data. A null cardData is sent as an empty
        // string, so Dart always finds a string under data.
        val resultMap = mutableMapOf<String, Any>()
        resultMap["code"] = code
        resultMap["msg"] = msg
        resultMap["data"] = cardData ?: ""

        // 推送数据（只有当前有监听器时才会发送）
        readCardEventSink?.apply {
            try {
                success(resultMap)
            } catch (e: Exception) {
                // If delivering the map throws, the same sink sends an error event with code
                // READ_CARD_ERROR and the exception message.
                error("READ_CARD_ERROR", "发送读卡结果失败：${e.message}", null)
            }
        }
    }

    /**
     * Dispatches on the method name. Both handled methods answer through result.success even when
     * they fail, so Dart must inspect the payload rather than catch an error.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "jumpNfcToReadIDCard" -> {
                try {
                    jumpToNFCActivity()
                    // "0" means the activity was started; "-1" means starting it threw.
                    result.success("0")
                } catch (e: Exception) {
                    result.success("-1")
                }
            }

            "getNfcStatus" -> {
                try {
                    // 1. 调用原生 NFC 状态检测（设备是否支持+权限+开关状态）
                    val nfcStatus = ReadCardHelper.checkNfc(context)
                    // 2. 直接返回原生状态 Map
                    result.success(nfcStatus)
                } catch (e: Exception) {
                    // 异常返回失败 Map，方便 Dart 层解析
                    val errorStatus = mutableMapOf(
                        "isSupported" to false,
                        "isPermissionGranted" to false,
                        "isNfcEnabled" to false,
                        "errorMsg" to "检查NFC状态失败：${e.message ?: "未知异常"}",
                        "statusCode" to -1
                    )
                    // The failure map uses the same flag keys set to false, plus statusCode -1 and
                    // a message built from the exception.
                    result.success(errorStatus)
                }
            }

            else -> {
                // Any other method name is answered with notImplemented.
                result.notImplemented()
            }
        }
    }

    /**
     * 跳转到NFC识别身份证页面
     */
    private fun jumpToNFCActivity() {
        val intent = Intent(mainActivity, NFCActivity::class.java)
         mainActivity.startActivity(intent)
    }

}
