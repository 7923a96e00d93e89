/*
 * Immutable carrier of an update outcome posted on the bus; both values are fixed at construction
 * and read by UpdateDetailsFragment to choose its text and picture.
 */
package com.branera.amplifi.ui.firmware.events;

/**
 * Posted when a firmware update ended, successfully or not. The model name is the
 * ConnectedLine6Device.Model constant's name, e.g. "FIREHAWK_FX".
 */
public class FirmwareUpdateCompletedEvent {

    private final boolean success;
    private final String modelName;

    public FirmwareUpdateCompletedEvent(boolean success, String modelName) {
        this.success = success;
        this.modelName = modelName;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getModelName() {
        return modelName;
    }
}
