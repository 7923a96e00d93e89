package com.branera.amplifi.device.models;

import android.bluetooth.BluetoothDevice;

/**
 * A paired Bluetooth device this app supports, as offered for device selection.
 */
public class Line6Device {

    private final BluetoothDevice device;

    public Line6Device(BluetoothDevice device) {
        this.device = device;
    }

    public String getDeviceName() {
        return device.getName();
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
