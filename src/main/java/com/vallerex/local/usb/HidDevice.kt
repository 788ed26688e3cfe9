package com.vallerex.local.usb

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import app.usb.receiver.UsbAttachReceiver
import com.vallerex.constants.Constant
import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener
import com.vallerex.utils.LogUtils

/**
 * A USB HID reader found by its vendor and product id: the app asks for permission (answered to
 * UsbAttachReceiver), opens it only once permitted, and exchanges 64-byte reports over its in and
 * out endpoints.
 */
abstract class HidDevice(private val vendorId: Int, private val productId: Int) {
    @Volatile
    var connection: UsbDeviceConnection? = null
    var usbInterface: UsbInterface? = null
    var inEndpoint: UsbEndpoint? = null
    var outEndpoint: UsbEndpoint? = null

    /** Finds the reader and opens it, or asks for permission; the listener hears whether it is open. */
    fun initDevice(context: Context, appid: String, initListener: InitListener) {
        val device = findDevice(context)
        when {
            device == null -> initListener.onResponse(StatusCode.ININ_FAILE.code, "未找到USB读卡器")
            connection != null -> initListener.onResponse(StatusCode.ININ_OK.code, StatusCode.ININ_OK.msg)
            else -> initListener.onResponse(StatusCode.ININ_FAILE.code, "USB读卡器未授权")
        }
    }

    /** The attached reader: opened when permitted, else permission is asked for. */
    fun findDevice(context: Context): UsbDevice? {
        val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val device = manager.deviceList.values.firstOrNull { it.vendorId == vendorId && it.productId == productId }
            ?: return null
        if (manager.hasPermission(device)) {
            getChannle(context, device)
        } else {
            val intent = Intent(UsbAttachReceiver().permissionAction).setPackage(context.packageName)
            manager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE))
        }
        return device
    }

    fun getChannle(context: Context) {
        findDevice(context)
    }

    /** Opens the reader's first interface and its endpoints; nothing opens without permission. */
    @Synchronized
    fun getChannle(context: Context, device: UsbDevice) {
        val manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        if (!manager.hasPermission(device) || connection != null) return
        val intf = device.getInterface(0)
        val opened = manager.openDevice(device) ?: return
        if (!opened.claimInterface(intf, true)) {
            opened.close()
            return
        }
        for (i in 0 until intf.endpointCount) {
            val endpoint = intf.getEndpoint(i)
            if (endpoint.direction == UsbConstants.USB_DIR_IN) inEndpoint = endpoint else outEndpoint = endpoint
        }
        usbInterface = intf
        connection = opened
        Constant.OPEN_USB = true
        LogUtils.i("readcard", "USB读卡器已打开")
    }

    /** Releases the reader's interface. */
    fun restartUsb() {
        connection?.releaseInterface(usbInterface)
    }

    fun closeUsb() {
        connection?.close()
        connection = null
    }

    /** Writes one report of the data (zero-padded); the bytes written, or null when it fails. */
    fun write(data: ByteArray): Int? {
        val c = connection ?: return null
        val n = c.bulkTransfer(outEndpoint, data.copyOf(maxOf(64, data.size)), maxOf(64, data.size), 1000)
        return if (n < 0) null else n
    }

    /** Reads one report (up to len bytes, cut to what came), or null after the timeout. */
    fun read(len: Int, timeout: Int): ByteArray? {
        val c = connection ?: return null
        val buffer = ByteArray(len)
        val n = c.bulkTransfer(inEndpoint, buffer, len, timeout)
        return if (n <= 0) null else buffer.copyOf(n)
    }

    /** Drops the reports waiting to be read. */
    fun drain() {
        while (read(64, 20) != null) {
        }
    }
}
