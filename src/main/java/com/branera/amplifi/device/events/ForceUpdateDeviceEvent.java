package com.branera.amplifi.device.events;

/**
 * Posted when the amp's firmware is below the minimum: it must be updated before it can be used.
 */
public class ForceUpdateDeviceEvent {
}
