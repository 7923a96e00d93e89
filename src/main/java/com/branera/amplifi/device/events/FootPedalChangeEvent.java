/*
 * Carries the new pedal state as a single immutable flag.
 */
package com.branera.amplifi.device.events;

/**
 * Posted when a foot pedal was plugged into or out of the amp.
 */
public class FootPedalChangeEvent {

    private final boolean connected;

    public FootPedalChangeEvent(boolean connected) {
        this.connected = connected;
    }

    public boolean isConnected() {
        return connected;
    }
}
