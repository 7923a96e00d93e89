package com.branera.amplifi.ui.firmware.events;

/**
 * Posted when the list of firmware updates for the amp has been loaded.
 */
public class FirmwareUpdatesLoadedEvent {
}
