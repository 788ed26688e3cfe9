package com.vallerex.local.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothProfile
import android.content.Context
import com.vallerex.enums.BleDeviceType
import com.vallerex.utils.LogUtils

/**
 * The GATT link to the Bluetooth readers other than the ZG reader (DK309, CSHT): one connection
 * at a time; the caller hears whether it connected.
 */
class Ble2Manager private constructor() {
    companion object {
        val init: Ble2Manager by lazy { Ble2Manager() }

        /** The kind of reader connected. */
        var mBleDeviceType: BleDeviceType = BleDeviceType.BLE_UNKNOWN
    }

    @Volatile
    private var gatt: BluetoothGatt? = null

    @Volatile
    private var connected = false

    fun isConnect(): Boolean = connected

    fun disconnect() {
        gatt?.disconnect()
        gatt?.close()
        gatt = null
        connected = false
    }

    /**
     * Connects to the device; with discoverServices, its services are looked up once connected.
     * The result comes once, as (connected, message).
     */
    fun connectGatt(device: BluetoothDevice, context: Context, autoConnect: Boolean, discoverServices: Boolean,
                    result: (Boolean, String) -> Unit) {
        var answered = false
        gatt = device.connectGatt(context, autoConnect, object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                connected = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED
                LogUtils.i("ble", "${device.address} 连接状态：$newState")
                if (connected && discoverServices) g.discoverServices()
                if (!answered) {
                    answered = true
                    result(connected, if (connected) "连接成功" else "连接失败：$status")
                }
            }
        })
    }
}
