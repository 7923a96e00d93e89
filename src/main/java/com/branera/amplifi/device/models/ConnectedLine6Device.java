/*
 * Immutable value for one amp: the Bluetooth device, product id and firmware version given to the
 * constructor, with the model resolved once from the id. Model.forMidiId scans the constants in
 * declaration order and falls back to OTHER.
 */
package com.branera.amplifi.device.models;

import android.bluetooth.BluetoothDevice;

/**
 * The amp the device library has a state for: the connected one, or the offline device. The
 * model follows from the product (MIDI) id the library reports.
 */
public class ConnectedLine6Device {

    public enum Model {
        FIREHAWK_FX(0x200004L, "Amp FX"),
        FIREHAWK_1500(0x200005L, "Amp 1500"),
        /** A product id this app does not know. */
        OTHER(-1L, "Amp");

        private final long midiId;
        private final String officialName;

        Model(long midiId, String officialName) {
            this.midiId = midiId;
            this.officialName = officialName;
        }

        /**
         * Linear search over all constants; an id that matches none, such as 0, gives OTHER, and
         * so does OTHER's own id, -1.
         */
        public static Model forMidiId(long midiId) {
            for (Model model : values()) {
                if (model.midiId == midiId) {
                    return model;
                }
            }
            return OTHER;
        }
    }

    private final BluetoothDevice bluetoothDevice;
    private final long midiId;
    /**
     * DeviceUpdateManager compares this value with the cloud list to decide whether newer firmware
     * exists.
     */
    private final int firmwareVersion;
    private final Model model;

    /**
     * @param bluetoothDevice null for the offline device
     */
    public ConnectedLine6Device(BluetoothDevice bluetoothDevice, long midiId, int firmwareVersion) {
        this.bluetoothDevice = bluetoothDevice;
        this.midiId = midiId;
        this.firmwareVersion = firmwareVersion;
        // Resolved once here, so getModel and getOfficialModelName never search again.
        this.model = Model.forMidiId(midiId);
    }

    public Model getModel() {
        return model;
    }

    public String getOfficialModelName() {
        return model.officialName;
    }

    public long getMidiId() {
        return midiId;
    }

    public int getFirmwareVersion() {
        return firmwareVersion;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }
}
