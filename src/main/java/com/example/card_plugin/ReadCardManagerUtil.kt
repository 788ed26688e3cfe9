/*
 * Keeps one shared ReadSettingBuilder for the card reader, configured from a ConfigBean stored as
 * JSON under a fixed key. initReadSettingBuilder must run first: it initialises storage, loads and
 * parses the saved config, and builds the reader settings from it. Only then may
 * getReadSettingBuilder be called.
 */
package com.example.card_plugin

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
import com.calnelia.boss_client_flutter.ConfigBean

import kotlin.LazyThreadSafetyMode

class ReadCardManagerUtil private constructor() {

    private var configBean = ConfigBean()
    private lateinit var readSettingBuilder: ReadSettingBuilder

    companion object {
        /**
         * The single shared instance, created on first access under a lock.
         */
        val init by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { ReadCardManagerUtil() }

        /**
         * The storage key under which the ConfigBean JSON is saved.
         */
        val READ_CONFIG_KEY = "read_config"
    }

    fun initReadSettingBuilder(context: Context) {

        // The storage must be initialised before SpUtlils is read on the next line.
        MmkvManager.init(context, false)

        var readConfig = SpUtlils.getString(READ_CONFIG_KEY, "")
        // Malformed JSON is ignored, so the defaults or the last loaded config stay in use.
        try {
            if (readConfig.isNotEmpty()) {
                configBean = JsonUtils.gson.fromJson<ConfigBean>(readConfig, ConfigBean::class.java)
            }
        } catch (e: Exception) {
        }

        // LOCAL_DECODE set here is only a fallback; the loop below replaces it when the stored
        // code matches a DecodeImageType.
        readSettingBuilder = ReadCardManager.builder(context)
            .buildOpenSound(configBean.openSound)
            .buildOpenLog(configBean.openLog, "")
            .buildAppId(configBean.appid, configBean.appkey, configBean.appsecret)
            .buildIpAndPort(configBean.ip, configBean.port)
            .buildStandbyIpAndPort(configBean.standbyIp, configBean.standbyPort)
            .buildSerialPort(configBean.deviceFilePath, configBean.baudrate)
            .buildReadCardType(ReadCardType.NFC)
            .buildResultRepeatIdCard(false)
            .buildDecodeImageType(DecodeImageType.LOCAL_DECODE)
            .buildEnableCardScanType(
                EnableCardScanType.CARD_BANK,
                EnableCardScanType.CARD_SB,
                EnableCardScanType.CARD_LCT
            )
            .buildOpenLocalCache(configBean.openLocalCache)
            .buildNeedIdCardPhoto(configBean.isNeedIdCardPhoto)
            .buildNeedPassportPhoto(configBean.isPassportPhoto)
            .buildIsNeedMoveCard(configBean.isNeedMoveCard)
            .buildIsAsynApiResult(configBean.isAsynApiResult)
            .buildDelIdCardPhotoWhiteBg(true)
            .buildReBootGatTime(0L)
        // 32 hex characters give a 16-byte SAM code; any other length is skipped.
        if (configBean.samACCode.isNotEmpty() && configBean.samACCode.length == 32) {
            readSettingBuilder.buildSAMCode(BytesUtils.hexStringToBytes(configBean.samACCode))
        }
        // With the default config, this picks LOCAL_DECODE_FINGER instead of the fallback.
        DecodeImageType.values().forEach {
            if (it.codeType == configBean.decodeImageType) {
                readSettingBuilder.buildDecodeImageType(it)
            }
        }
    }

    /**
     * Throws if called before initReadSettingBuilder, because the field is lateinit.
     */
    fun getReadSettingBuilder(): ReadSettingBuilder {
        return readSettingBuilder
    }

}
