/*
 * Holds the card-reader and server settings, each with a default, so that an instance made with no
 * arguments is a complete configuration; ReadCardManagerUtil replaces it with one parsed from
 * stored JSON when one exists.
 */
package com.calnelia.boss_client_flutter

import com.vallerex.enums.DecodeImageType

data class ConfigBean(
    var openSound: Boolean = true,
    var openLog: Boolean = true,
    var path: String = "",
    var appid: String = "YOUR_APP_ID",
    var appkey: String = "YOUR_APP_KEY",
    var appsecret: String = "YOUR_APP_SECRET",

    var ip: String = "yfs4.sfzydq.com",
    var port: Int = 9999,
    var standbyIp: String = "passport.sfzydq.com",
    var standbyPort: Int = 18180,

    var deviceFilePath: String = "/dev/ttyS2",
    var baudrate: Int = 115200,

    var decodeImageType: Int = DecodeImageType.LOCAL_DECODE_FINGER.codeType,
    var openLocalCache: Boolean = false,
    var isNeedIdCardPhoto: Boolean = false,
    var isPassportPhoto: Boolean = true,
    var isAsynApiResult: Boolean = false,
    var samACCode: String = "",
    var isNeedMoveCard: Boolean = true
)
