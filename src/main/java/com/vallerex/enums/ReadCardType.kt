package com.vallerex.enums

enum class ReadCardType(val codeType: Int, val codeTypeName: String) {
    USB(1, ""), //一代证通用USB
    NFC(2, ""), //一代证nfc安卓手机
    SERIALPORT(3, ""),   //身份证扣款阅读器通用串口读卡
    USB_APDU(4, ""), //多底层模块化，通用usb接口
    SAM_USB(5, ""),
    SAM_SERIALPORT(6, ""),
    BLE(7, ""),  //蓝牙
    USB_XZKJ(8, ""),
    NFC_PASSPORT(9, ""), //nfc护照读取
    OCR_PASSPORT(11, ""), //ocr护照读取
    USB_DK(12, "usb"),   //USB一代卡读取
    SERIALPORT_DK_PASSPORT(14, ""),//串口一代证+港澳通行证读取
    SERIALPORT_DK(15, ""),//串口身份证扣款读取
    USB_DK_PASSPORT(16, ""),//USB一代证+港澳通行证读取
    SAM_SERIALPORT_Multid(17, ""), //支持run模式下deviceInit时先initLib初始化的SAM串口
    SAM_SERIALPORT_L550(18, ""), //兼容老版本SAM串口对接L550(除掉了初始化打开readlib,及设置usbtype等指令)
    USB_PASSPORT(19, ""), //USB新国际护照读取
    SERIALPORT_PASSPORT(20, ""),//串口新国际护照读取
    NFC_M1(22, ""), //NFC M1 卡读取
    SAM_202_USB(23, ""),
    SAM_202_SERIALPORT(24, ""),
    BLE_ZG_BJ(25, "") //蓝牙一代二代
}
