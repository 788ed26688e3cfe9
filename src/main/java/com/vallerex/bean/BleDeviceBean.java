package com.vallerex.bean;

import android.bluetooth.BluetoothDevice;

import com.vallerex.enums.BleDeviceType;

/**
 * A Bluetooth reader found by a scan: its name, address, signal strength, the kind of reader it
 * was told to be, and the device to connect.
 */
public class BleDeviceBean {
    private final String name;
    private final String address;
    private final int rssi;
    private BleDeviceType type;
    private final BluetoothDevice device;

    public BleDeviceBean(String name, String address, int rssi, BleDeviceType type, BluetoothDevice device) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
        this.type = type;
        this.device = device;
    }

    public String getName() { return name; }

    public String getAddress() { return address; }

    public BleDeviceType getType() { return type; }

    public void setType(BleDeviceType type) { this.type = type; }

    public BluetoothDevice getDevice() { return device; }
}
