package com.vallerex.local.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

/**
 * The USB HID card reader: 64-byte reports written to its out endpoint and read from its in
 * endpoint.
 */
public final class UsbHidDevice {
    public static final UsbHidDevice instance = new UsbHidDevice();
    private static final int TIMEOUT = 1000;

    private UsbDeviceConnection connection;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;

    public static UsbHidDevice getInstance() {
        return instance;
    }

    /** Writes one report; null when no reader is open or the write fails. */
    public Integer usbWriteMsg(byte[] data) {
        UsbDeviceConnection c = connection;
        if (c == null || outEndpoint == null) return null;
        byte[] report = new byte[64];
        System.arraycopy(data, 0, report, 0, Math.min(data.length, 64));
        int n = c.bulkTransfer(outEndpoint, report, report.length, TIMEOUT);
        return n < 0 ? null : n;
    }

    /** Reads one report of up to len bytes; null when nothing comes. */
    public byte[] usbReadMsg(int len) {
        UsbDeviceConnection c = connection;
        if (c == null || inEndpoint == null) return null;
        byte[] buffer = new byte[len];
        int n = c.bulkTransfer(inEndpoint, buffer, len, TIMEOUT);
        if (n <= 0) return null;
        return n == len ? buffer : java.util.Arrays.copyOf(buffer, n);
    }
}
