package com.branera.amplifi.device.events;

/**
 * Posted before each attempt to open an amp.
 */
public class DeviceReconnectionAttemptEvent {
}
