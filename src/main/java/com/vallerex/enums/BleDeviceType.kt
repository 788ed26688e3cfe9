/*
 * Enumerates Bluetooth reader device types, each with an integer code and display name.
 */
package com.vallerex.enums

enum class BleDeviceType(val codeType: Int, val codeTypeName: String) {
    BLE_UNKNOWN(0, "未知不支持的蓝牙设备"),
    DK309(1, ""),
    CSHT_BLE_01(2, ""),
    CSHT_BLE_02(3, ""),
    ZG_BJ_BLE_01(4, "")
}
