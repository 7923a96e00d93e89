package com.branera.amplifi.ui.firmware.events;

/**
 * Posted when the cloud offers a firmware newer than the connected amp's.
 */
public class FirmwareUpdateAvailableEvent {
}
