// Stand-in for the Siecom Bluetooth SDK's device control (com.siecom.framework.device, a vendor SDK
// not served): connects the app's channel to the reader at the device's address (a stand-in reader
// in standin.ble), reporting through the task callback, and disconnects it.
package com.siecom.framework.device

import android.bluetooth.BluetoothDevice
import android.os.Bundle
import com.siecom.framework.channel.ChannelInstance

object SiecomDevice {
    @JvmStatic
    fun isConnected(): Boolean = ChannelInstance.channel.peer != null

    @JvmStatic
    fun connectToBtDevice(device: BluetoothDevice, callback: SiecomTask.TaskCallback) {
        callback.onStart(null)
        val reader = standin.ble.BleZgReader.named(device.address)
        if (reader == null) {
            callback.onError(Bundle().apply { putString("message", "设备无响应") })
            return
        }
        ChannelInstance.channel.clear()
        reader.link { ChannelInstance.channel.deliver(it) }
        ChannelInstance.channel.peer = reader::receive
        callback.onSucceed(Bundle())
    }

    @JvmStatic
    fun disConnectBtDevice() {
        ChannelInstance.channel.peer = null
    }
}

object SiecomTask {
    /** The outcome of a device task (connecting): started, done, or failed. */
    interface TaskCallback {
        fun onStart(bundle: Bundle?)
        fun onSucceed(bundle: Bundle?)
        fun onError(bundle: Bundle?)
    }
}
