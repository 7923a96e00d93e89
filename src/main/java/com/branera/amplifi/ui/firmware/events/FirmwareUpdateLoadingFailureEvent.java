package com.branera.amplifi.ui.firmware.events;

/**
 * Posted when the list of firmware updates (or the image) could not be loaded.
 */
public class FirmwareUpdateLoadingFailureEvent {
}
