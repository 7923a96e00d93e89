/*
 * Two callbacks: the tuner switched on, and each reading as a note and cents.
 */
package com.branera.amplifi.device.interfaces;

/**
 * The amp's tuner.
 */
public interface TunerListener {

    void tunerEngaged();

    void tunerReading(String note, float cents);
}
