package com.branera.amplifi.device.events;

/**
 * Posted when the tuner was switched on at the amp.
 */
public class TunerEngagedEvent {
}
