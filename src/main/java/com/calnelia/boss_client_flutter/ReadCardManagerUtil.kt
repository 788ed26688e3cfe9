/*
 * Holds one process-wide builder for the card-reading SDK, filled from a JSON config saved under
 * READ_CONFIG_KEY. Callers get the single instance through init and call initReadSettingBuilder
 * once with a Context. Only after that may they read readSettingBuilder, because reading the
 * lateinit property earlier throws.
 */
package com.calnelia.boss_client_flutter

import android.content.Context
import com.vallerex.cache.MmkvManager
import com.vallerex.cache.SpUtlils
import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.EnableCardScanType
import com.vallerex.enums.ReadCardType
import com.vallerex.readcard.ReadCardManager
import com.vallerex.readcard.ReadSettingBuilder
import com.vallerex.utils.BytesUtils
import com.vallerex.utils.JsonUtils
import kotlin.LazyThreadSafetyMode

class ReadCardManagerUtil private constructor(){

    lateinit var readSettingBuilder: ReadSettingBuilder
        private set

    /**
     * Starts with ConfigBean's defaults, which stay in force when nothing is saved or the saved
     * JSON cannot be parsed.
     */
    private var configBean: ConfigBean = ConfigBean()

    companion object{

        val READ_CONFIG_KEY= "read_config"

        // Created on first access under a lock, so concurrent callers all receive the same
        // instance.
        val init: ReadCardManagerUtil by lazy (mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            ReadCardManagerUtil()
        }
    }

    fun initReadSettingBuilder(context: Context) {
        // The storage layer is initialised first because the saved config is read from it on the
        // next line.
        MmkvManager.init(context, false)
        val config = SpUtlils.getString(READ_CONFIG_KEY, "")
        try {
            if (config.isNotEmpty()) {
                // Any exception thrown while parsing is caught below, which leaves the previous
                // configBean unchanged.
                configBean =
                    JsonUtils.gson.fromJson<ConfigBean>(config, ConfigBean::class.java)
            }
        } catch (e: Exception) {

        }

        readSettingBuilder = ReadCardManager.builder(context)
            .buildOpenSound(configBean.openSound)            //设置读卡成功和错误提示音
            .buildOpenLog(configBean.openLog, "")            //日志功能
            .buildAppId(configBean.appid, configBean.appkey, configBean.appsecret)
            .buildIpAndPort(configBean.ip, configBean.port)  //设置主远程解析服务
            .buildStandbyIpAndPort(configBean.standbyIp, configBean.standbyPort) //设置备远程解析服务
            .buildSerialPort(configBean.deviceFilePath, configBean.baudrate)        //设置串口
            .buildReadCardType(ReadCardType.NFC)    //设置读卡类型
            .buildResultRepeatIdCard(false)    //设置重复读取同一张二代证回调,true重复回调,false不重复回调
            .buildDecodeImageType(DecodeImageType.LOCAL_DECODE)  //设置SDK支持在线或者本地解码
            .buildEnableCardScanType(
                EnableCardScanType.CARD_BANK,  //设置支持扫描的银行卡
                EnableCardScanType.CARD_SB,  //设置支持扫描的社保卡
                EnableCardScanType.CARD_LCT
            )
            .buildOpenLocalCache(configBean.openLocalCache)   //启动本地解码数据缓存机制
            .buildNeedIdCardPhoto(configBean.isNeedIdCardPhoto)   //是否需要解码身份证图片
            .buildNeedPassportPhoto(configBean.isPassportPhoto)   //识别港澳通行证是否需要返回照片
            .buildIsNeedMoveCard(configBean.isNeedMoveCard)
            .buildIsAsynApiResult(configBean.isAsynApiResult)     //解码是否异步返回
            .buildDelIdCardPhotoWhiteBg(true)                   //去除二代证白色背景头像
            .buildReBootGatTime(0L)                              //扫描枪重启间隔时间
        // The code is passed on only when it is exactly 32 characters long. Empty or other-length
        // values are ignored, and no SAM code is set.
        if (configBean.samACCode.isNotEmpty() && configBean.samACCode.length == 32) {
            val bytes: ByteArray = BytesUtils.hexStringToBytes(configBean.samACCode)
            readSettingBuilder.buildSAMCode(bytes)   //配置SAM密码
        }
        // This replaces the LOCAL_DECODE set above when some DecodeImageType has a codeType equal
        // to the configured value. If none matches, LOCAL_DECODE stays in place.
        DecodeImageType.values().forEach {
            if (it.codeType == configBean.decodeImageType) {
                readSettingBuilder.buildDecodeImageType(it)
            }
        }
    }


}
