package com.branera.amplifi.ui.firmware.events;

/**
 * Posted when a firmware update starts on the amp.
 */
public class FirmwareUpdateEngagedEvent {
}
