package com.branera.amplifi.device.events;

/**
 * Posted when the amp reports it has no working firmware; only a firmware update can open it.
 */
public class DeviceIsBrickedEvent {
}
