/*
 * Pairs each state or card type with a numeric code and Chinese text. Codes group by leading
 * digits: 1xxxx for init, 2xxxx for card reading, 3xxxx for finding cards plus the M1 and
 * fingerprint states, and 4xxxx for errors. Card types use four-digit codes, 108x for ID-card
 * kinds and 109x for other cards. No map by code is kept, so a lookup has to scan values().
 */
package com.vallerex.enums

/**
 * State codes and card types the reader SDK reports to its listeners; msg is the text that goes
 * with the code.
 */
enum class StatusCode(val code: Int, val msg: String) {
    ININ_OK(10000, "初始化成功"),
    ININ_FAILE(10001, "初始化失败"),
    READCARD_START(20000, "开始读卡"),
    READCARD_READING(20001, "读卡中"),
    READCARD_SUCCESS(20002, "读卡成功"),
    READCARD_FAILE(20003, "读卡失败"),
    FIND_CARD_START(30000, "开始寻卡"),
    FIND_CARD_SUCCESS(30001, "寻卡成功"),
    FIND_CARD_FAIL(30002, "寻卡失败"),
    READ_UID_FAILE(30003, "读取卡号失败"),
    M1_PSW_FAIL(30004, "M1卡密钥错误"),
    M1_ERROR(30005, "M1卡操作失败"),
    CHECK_FP_START(30006, "开始比对指纹"),
    LOCAL_DATA_ERROR(40001, "本地数据异常"),
    SOCKET_SYS_CODE(40002, "网络异常"),
    UNKONW_ERROR(40003, "未知异常"),
    USB_NODEVICE_CODE(40004, "未找到USB设备"),
    USB_NOINTERFACE_CODE(40005, "USB设备未连接"),
    USB_SYSYTEMREEOE_CODE(40006, "USB通讯异常"),
    SERIALPORT_NOINTERFACE_CODE(40007, "串口未打开"),
    SERIALPORT_DATA_ERROR(40008, "串口数据异常"),
    CARD_IDCARD(1080, "居民身份证"),
    CARD_IDCARD_FOREIGN(1081, "外国人永久居留身份证"),
    CARD_IDCARD_GAT(1082, "港澳台居民居住证"),
    CARD_IDCARD_FOREIGN_OLD(1083, "外国人永久居留身份证(旧版)"),
    CARD_IC(1090, "IC卡"),
    CARD_BANK(1091, "银行卡"),
    CARD_SB(1092, "社保卡"),
    CARD_CMCC_SIM(1093, "移动SIM卡"),
    CARD_LCT_STUDENT(1094, "岭南通学生卡"),
    CARD_LCT_OLD(1095, "岭南通长者卡"),
    CARD_LCT_NORMAL(1096, "岭南通普通卡"),
    CARD_M1(1097, "M1卡")
}
