package com.branera.amplifi.device.events;

/**
 * Posted when the amp loaded another of its stored presets (a PresetChangedEvent follows).
 */
public class DevicePresetChangeEvent {
}
