/*
 * Callbacks for connection, update requirement and state changes; BaseEdlibNotificationManager
 * posts one event for each call.
 */
package com.branera.amplifi.device.interfaces;

import android.bluetooth.BluetoothDevice;

import com.branera.amplifi.device.AmplifiDeviceManager;

/**
 * Connection status of the device layer, reported by the scenario manager.
 */
public interface StatusChangeListener {

    void offlineInitialized();

    void connectionFailed();

    void reconnectionAttempt(BluetoothDevice bluetoothDevice);

    /**
     * Carries the device, its product id and a firmware version limit; the base implementation
     * uses none of them.
     */
    void deviceHasToBeUpdated(BluetoothDevice bluetoothDevice, int midiId, int maxProperFwVersion);

    void deviceIsBricked(BluetoothDevice bluetoothDevice);

    void stateChange(AmplifiDeviceManager.AmplifiDeviceManagerState state);

    void cleanDeviceForceUpdateState();
}
