/*
 * Immutable pair of note and cent offset, created once per reading.
 */
package com.branera.amplifi.device.events;

/**
 * One reading of the amp's tuner: the note heard and how far off it is, in cents.
 */
public class TunerReadingEvent {

    private final String note;
    /**
     * Passed through unchanged from TunerListener.tunerReading.
     */
    private final float cents;

    public TunerReadingEvent(String note, float cents) {
        this.note = note;
        this.cents = cents;
    }

    public String getNote() {
        return note;
    }

    public float getCents() {
        return cents;
    }
}
