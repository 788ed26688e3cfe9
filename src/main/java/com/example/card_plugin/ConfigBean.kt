/*
 * Holds mutable settings with defaults, covering primary and standby server endpoints,
 * credentials, a serial device and its baud rate, and several feature flags.
 */
package com.example.card_plugin

import com.vallerex.enums.DecodeImageType

/**
 * Every field has a default, so a no-argument instance is valid. decodeImageType keeps the enum's
 * Int codeType rather than the enum itself.
 */
data class ConfigBean(
    var openSound:Boolean=true,
    var openLog:Boolean=true,
    var path:String="",
    var appid:String= "YOUR_APP_ID",
    var appkey:String="YOUR_APP_KEY",
    var appsecret:String="YOUR_APP_SECRET",
    var ip:String="server.example",
    var port:Int=9999,
    var standbyIp:String="standby.example",
    var standbyPort: Int=18180,
    var deviceFilePath:String="/dev/ttyS2",
    var baudrate:Int=115200,
    var decodeImageType:Int=DecodeImageType.LOCAL_DECODE_FINGER.codeType,
    var openLocalCache:Boolean=false,
    var isNeedIdCardPhoto:Boolean=false,
    var isPassportPhoto:Boolean=true,
    var isAsynApiResult:Boolean=false,
    var samACCode:String="",
    var isNeedMoveCard:Boolean=true
)
