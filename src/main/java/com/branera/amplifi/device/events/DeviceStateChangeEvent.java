/*
 * Immutable wrapper of one connection state, with a shortcut test for the connected state.
 */
package com.branera.amplifi.device.events;

import com.branera.amplifi.device.AmplifiDeviceManager;

/**
 * Posted on each change of the device connection state.
 */
public class DeviceStateChangeEvent {

    private final AmplifiDeviceManager.AmplifiDeviceManagerState state;

    public DeviceStateChangeEvent(AmplifiDeviceManager.AmplifiDeviceManagerState state) {
        this.state = state;
    }

    public AmplifiDeviceManager.AmplifiDeviceManagerState getState() {
        return state;
    }

    /**
     * True only for CONNECTED; every other state, including null, gives false.
     */
    public boolean isDeviceConnected() {
        return state == AmplifiDeviceManager.AmplifiDeviceManagerState.CONNECTED;
    }
}
