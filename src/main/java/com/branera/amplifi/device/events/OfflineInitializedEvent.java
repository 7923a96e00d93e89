package com.branera.amplifi.device.events;

/**
 * Posted once the device layer has started offline with the default preset.
 */
public class OfflineInitializedEvent {
}
