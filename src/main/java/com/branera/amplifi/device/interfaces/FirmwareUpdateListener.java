/*
 * DeviceUpdateManager implements these to relay the progress and end of an update to the bus.
 */
package com.branera.amplifi.device.interfaces;

/**
 * Progress and end of a firmware update on the amp.
 */
public interface FirmwareUpdateListener {

    void firmwareUpdateConnectionFailed();

    /**
     * The share of the update done, as a percentage.
     */
    void firmwareUpdateProgress(int percent);

    void firmwareUpdateFinished(boolean success);
}
