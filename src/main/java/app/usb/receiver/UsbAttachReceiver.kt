/*
 * Reacts to USB broadcasts for card readers by matching each device's vendor and product ID to one
 * of four reader drivers. A permission grant opens the matching driver's channel with the granted
 * device, or, when the intent has no device, picks the driver from Constant.READCARD_TYPE. An
 * attach starts the matching driver on a background coroutine. A detach of any of the four devices
 * clears Constant.OPEN_USB and stops and releases the reader in ReaderHolder. Devices with other
 * IDs are ignored on every path.
 */
package app.usb.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.vallerex.constants.Constant
import com.vallerex.enums.ReadCardType
import com.vallerex.local.sam.usb.SamUsbDevice
import com.vallerex.local.usb.UsbHidDevice
import com.vallerex.local.usb_dk.UsbHidDevicedk
import com.vallerex.local.usb_xzkj.UsbHidDeviceXZKJ
import com.vallerex.utils.LogUtils
import app.card.reader.ReaderHolder
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class UsbAttachReceiver : BroadcastReceiver() {
    /**
     * Only broadcasts whose action equals exactly this string reach the permission branch.
     */
    @JvmField
    val permissionAction = "com.android.example.USB_PERMISSION"

    override fun onReceive(context: Context?, intent: Intent?) {
        val action = intent?.action
        if (permissionAction == action) {
            // With a null context nothing happens on any path, because every driver call needs it.
            if (context != null) {
                val device = intent?.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                LogUtils.i("readcard", "获得了usb使用权限,VID:" + device?.vendorId + "，PID:" + device?.productId)
                device?.let {
                    // Both IDs must be compared: vendor 0x0483 alone is ambiguous, since product
                    // 0x3022 and 0x572B go to different drivers.
                    if (it.vendorId == 0xC216 && it.productId == 0x0102) {
                        UsbHidDevice.getInstance().getChannle(context, it)
                    } else if (it.vendorId == 0x0483 && it.productId == 0x3022) {
                        UsbHidDeviceXZKJ.getInstance().getChannle(context, it)
                    } else if (it.vendorId == 0x0483 && it.productId == 0x572B) {
                        UsbHidDevicedk.getInstance().getChannle(context, it)
                    }else if(it.vendorId == 0x0400 && it.productId == 0xC35A){
                        // Here the SAM driver gets the granted device through getChannle; the
                        // fallback and attach paths call getUsbDevice with only the context.
                        SamUsbDevice.getInit().getChannle(context, it)
                    }
                } ?: run {
                    // No device in the intent: pick the channel by the configured reader type
                    when (Constant.READCARD_TYPE) {
                        ReadCardType.USB -> {
                            UsbHidDevice.getInstance().getChannle(context)
                        }
                        ReadCardType.USB_DK -> {
                            UsbHidDevicedk.getInstance().getChannle(context)
                        }
                        ReadCardType.USB_XZKJ -> {
                            UsbHidDeviceXZKJ.getInstance().getChannle(context)
                        }
                        // Both SAM reader types take the same call; any other configured type does
                        // nothing.
                        ReadCardType.SAM_USB -> {
                            SamUsbDevice.getInit().getUsbDevice(context)
                        }
                        ReadCardType.SAM_202_USB -> {
                            SamUsbDevice.getInit().getUsbDevice(context)
                        }
                        else -> {
                        }
                    }
                }
            }
        } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED == action) {
            val device = intent?.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
            LogUtils.i("readcard", "usb设备插入:VID:" + device?.vendorId + " PID:" + device?.productId)
            if (context != null) {
                if (device != null && device.vendorId == 0xC216
                        && device.productId == 0x0102) {
                    // GlobalScope.launch runs the driver call on a default-dispatcher coroutine,
                    // so onReceive returns without waiting; the coroutine is bound to no lifecycle
                    // and nothing here cancels it.
                    GlobalScope.launch {
                        // Only the context is passed, so the device from this intent is not handed
                        // to the driver.
                        UsbHidDevice.getInstance().getChannle(context)
                    }
                } else if (device != null && device.vendorId == 0x0483
                        && device.productId == 0x3022) {
                    GlobalScope.launch {
                        UsbHidDeviceXZKJ.getInstance().getChannle(context)
                    }
                } else if (device != null && device.vendorId == 0x0483
                        && device.productId == 0x572B) {
                    GlobalScope.launch {
                        UsbHidDevicedk.getInstance().getChannle(context)
                    }
                }else if(device != null && device.vendorId == 0x0400
                        && device.productId == 0xC35A){
                    GlobalScope.launch {
                        SamUsbDevice.getInit().getUsbDevice(context)
                    }
                }
            }
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED == action) {
            val device = intent?.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
            LogUtils.i("readcard", "usb设备拔出:VID:" + device?.vendorId + " PID:" + device?.productId)
            if (context != null) {
                // Unlike attach, the teardown runs directly on the onReceive thread; a device
                // matching none of the pairs leaves the flag and the reader untouched.
                when {
                    device != null && device.vendorId == 0xC216 && device.productId == 0x0102 -> {
                        // The flag is cleared even when ReaderHolder holds no reader; otherwise
                        // the reader is stopped before it is released.
                        Constant.OPEN_USB = false
                        ReaderHolder.reader?.readCardStop()
                        ReaderHolder.reader?.readCardReleaseDestory()
                    }
                    device != null && device.vendorId == 0x0483 && device.productId == 0x3022 -> {
                        Constant.OPEN_USB = false
                        ReaderHolder.reader?.readCardStop()
                        ReaderHolder.reader?.readCardReleaseDestory()
                    }
                    device != null && device.vendorId == 0x0400 && device.productId == 0xC35A -> {
                        Constant.OPEN_USB = false
                        ReaderHolder.reader?.readCardStop()
                        ReaderHolder.reader?.readCardReleaseDestory()
                    }
                    device != null && device.vendorId == 0x0483 && device.productId == 0x572B -> {
                        Constant.OPEN_USB = false
                        ReaderHolder.reader?.readCardStop()
                        ReaderHolder.reader?.readCardReleaseDestory()
                    }
                }
            }
        }
    }
}
