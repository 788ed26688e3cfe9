/*
 * Each property goes through SpUtlils on every get and set, with no cached copy, so
 * MmkvManager.init must run before any access or the store lookup throws IllegalStateException. A
 * get returns the default written here whenever the key was never stored. That default is not
 * saved back, so the store stays without the key until a setter runs. Setters commit with apply(),
 * so the next get in the same process already sees the new value.
 */
package com.vallerex.cache

/**
 * The reader settings kept across runs: the decode server, the login token, the app and device
 * identity.
 */
object SpManager {
    /**
     * Reads as an empty string, never null, until a token is stored.
     */
    var token: String
        get() = SpUtlils.getString("token", "")
        set(value) = SpUtlils.putString("token", value)

    var deviceId: String
        get() = SpUtlils.getString("deviceId", "")
        set(value) = SpUtlils.putString("deviceId", value)

    var appid: String
        get() = SpUtlils.getString("appid", "")
        set(value) = SpUtlils.putString("appid", value)

    var appkey: String
        get() = SpUtlils.getString("appkey", "")
        set(value) = SpUtlils.putString("appkey", value)

    var serviceIp: String
        get() = SpUtlils.getString("serviceIp", "")
        set(value) = SpUtlils.putString("serviceIp", value)

    /**
     * 0 when no port has been stored, the same as Constant.PORT's initial value.
     */
    var servicePort: Int
        get() = SpUtlils.getInt("servicePort", 0)
        set(value) = SpUtlils.putInt("servicePort", value)

    var SNH: String
        get() = SpUtlils.getString("SNH", "")
        set(value) = SpUtlils.putString("SNH", value)

    /**
     * Off unless something stores true.
     */
    var isLogSaveFile: Boolean
        get() = SpUtlils.getBoolean("isLogSaveFile", false)
        set(value) = SpUtlils.putBoolean("isLogSaveFile", value)

    var hardwareNumber: String
        get() = SpUtlils.getString("hardwareNumber", "")
        set(value) = SpUtlils.putString("hardwareNumber", value)

    /** The Bluetooth reader last connected. */
    var bluetoothAddress: String
        get() = SpUtlils.getString("bluetoothAddress", "")
        set(value) = SpUtlils.putString("bluetoothAddress", value)

    /** The MQTT broker of the remote-control service. */
    var mqttIp: String
        get() = SpUtlils.getString("mqttIp", "")
        set(value) = SpUtlils.putString("mqttIp", value)

    /**
     * Falls back to 1883, the standard unencrypted MQTT port, when nothing was stored.
     */
    var mqttPort: Int
        get() = SpUtlils.getInt("mqttPort", 1883)
        set(value) = SpUtlils.putInt("mqttPort", value)

    /** The account the remote-control service logs in to the broker with. */
    var mqttUserName: String
        get() = SpUtlils.getString("mqttUserName", "admin")
        set(value) = SpUtlils.putString("mqttUserName", value)

    /**
     * Like mqttUserName, this returns its literal default until a value is stored.
     */
    var mqttPassword: String
        get() = SpUtlils.getString("mqttPassword", "password")
        set(value) = SpUtlils.putString("mqttPassword", value)
}
