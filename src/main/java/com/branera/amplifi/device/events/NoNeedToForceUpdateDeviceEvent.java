package com.branera.amplifi.device.events;

/**
 * Posted when a pending forced update is no longer needed.
 */
public class NoNeedToForceUpdateDeviceEvent {
}
