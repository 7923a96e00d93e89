/*
 * Recognizes Firehawk devices by Bluetooth name, passing its context, editor buffer and bus
 * straight to the connection logic it inherits.
 */
package com.branera.amplifi.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branera.amplifi.helpers.MainThreadBus;

@Singleton
public class FirehawkDeviceConnectionManager extends DeviceConnectionManager {
    @Inject
    public FirehawkDeviceConnectionManager(Context context, EditorBuffer editorBuffer, MainThreadBus bus) {
        super(context, editorBuffer, bus);
    }

    /**
     * Matches case-insensitively anywhere in the name, so "my firehawk_fx" qualifies. A null
     * device or name yields false.
     */
    @Override
    public boolean checkIfSupportedDevice(BluetoothDevice deviceChanged) {
        return (deviceChanged != null
                && deviceChanged.getName() != null
                && (deviceChanged.getName().toUpperCase().contains("Firehawk_FX".toUpperCase()) || deviceChanged.getName().toUpperCase().contains("Firehawk_1500".toUpperCase())));
    }

    /**
     * No Firehawk device is ever treated as having old firmware.
     */
    @Override
    protected boolean isOldFirmware(String deviceName) {
        return false;
    }
}
