package com.branera.amplifi.device.events;

/**
 * Posted when a paired amp runs firmware older than this app supports well.
 */
public class OutdatedFirmwareDetectedEvent {
}
