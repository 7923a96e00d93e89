/*
 * Immutable holder of one progress value; the constructor does not check that the value lies in
 * range.
 */
package com.branera.amplifi.ui.firmware.events;

/**
 * Progress of the firmware being installed on the amp, 0 to 100.
 */
public class FirmwareUpdateProgressEvent {

    private final int percent;

    public FirmwareUpdateProgressEvent(int percent) {
        this.percent = percent;
    }

    public int getPercent() {
        return percent;
    }
}
