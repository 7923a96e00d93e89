package com.branera.amplifi.device.events;

/**
 * Posted when opening the amp failed or its connection dropped.
 */
public class DeviceConnectionFailedEvent {
}
