package com.branera.amplifi.device.events;

/**
 * Posted when an audio sink (A2DP) connection comes up.
 */
public class AudioSinkConnectedEvent {
}
