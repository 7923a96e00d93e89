/*
 * Holds the state shared between the app's threads and the library's callback thread, kept in
 * volatile fields. That state is the Bluetooth device with an open link, the amp state opened over
 * it, and a device for offline use. The constructor binds the library callbacks once, and each
 * goes to an abstract hook, except firmware progress, which goes to fwUpdateListener when one is
 * set. An online session opens the link and the library through openWithDeviceInMode and then
 * builds the amp state with initializeLine6DeviceState. An offline session starts with
 * initializeOfflineLibrary instead, and getConnectedLine6Device falls back to that offline device
 * whenever no link is up.
 */
package com.branera.amplifi.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.google.inject.ImplementedBy;
import com.branera.amplifi.device.interfaces.FirmwareUpdateListener;
import com.branera.amplifi.device.interfaces.StatusChangeListener;
import com.branera.amplifi.device.models.ConnectedLine6Device;
import com.branera.amplifi.helpers.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.amp.DeviceLibrary;

/**
 * The bridge to the amp's device library: holds the SPP link to the connected BluetoothDevice and
 * the ConnectedLine6Device, makes the library calls the scenarios need, and turns the library's
 * callbacks (delivered on the library's thread) into the notifications the subclasses handle.
 * Injected as the EditorBuffer singleton.
 */
@ImplementedBy(EditorBuffer.class)
public abstract class AmplifiDeviceManager {

    private static final String TAG = AmplifiDeviceManager.class.getSimpleName();

    public enum AmplifiDeviceManagerState {
        CONNECTED, DISCONNECTED, CONNECTING, DISCONNECTING
    }

    protected final Context context;
    protected final DeviceLibrary deviceLibrary;
    /**
     * Null until setStatusChangeListener is called; the subclasses read it.
     */
    protected StatusChangeListener statusChangeListener;
    /**
     * Checked for null before each forward, so firmware reports are dropped while no listener is
     * set.
     */
    protected FirmwareUpdateListener fwUpdateListener;

    /**
     * Set once a link has opened and cleared only by closeSppSocket; hasConnectedSPP and
     * isConnectedSPP read it.
     */
    private volatile BluetoothDevice connectedBluetoothDevice;
    /**
     * Created by initializeLine6DeviceState and cleared by destroyLine6DeviceState.
     */
    private volatile ConnectedLine6Device connectedLine6Device;
    /**
     * Built by initializeOfflineLibrary with no Bluetooth device; it stays null until offline init
     * runs.
     */
    private volatile ConnectedLine6Device offlineLine6Device;

    public AmplifiDeviceManager(Context context) {
        this.context = context;
        // Each callback forwards to its hook on the library's thread without switching threads, so
        // the hooks see events in the order the library sends them.
        this.deviceLibrary = new DeviceLibrary(new DeviceLibrary.Callbacks() {
            @Override
            public void connectNotification(long status) {
                // The connect status is wrapped as a ("connect", status) entry, so the hook
                // receives it as a Map.Entry whose value is a boxed Long.
                edlibConnectNotification(new AbstractMap.SimpleEntry<String, Object>("connect", status));
            }

            @Override
            public void disconnectNotification() {
                edlibDisconnectNotification();
            }

            @Override
            public void settingChanged(String name, Object value) {
                deviceSettingChangedNotification(name, value);
            }

            @Override
            public void presetValueChanged(String group, String param, Object value) {
                presetValueChangedNotification(group, param, value);
            }

            @Override
            public void presetSelected(int index) {
                presetSelectedNotification(index);
            }

            @Override
            public void footPedalChanged(boolean connected) {
                footPedalChangedNotification(connected);
            }

            @Override
            public void tunerEngaged() {
                tunerEngagedNotification();
            }

            @Override
            public void tunerReading(String note, float cents) {
                tunerReadingNotification(note, cents);
            }

            @Override
            public void firmwareUpdateProgress(int percent) {
                // The listener field is read at every report, so setting or clearing it in the
                // middle of an update takes effect from the next report on.
                if (fwUpdateListener != null) {
                    fwUpdateListener.firmwareUpdateProgress(percent);
                }
            }

            @Override
            public void firmwareUpdateFinished(boolean success) {
                if (fwUpdateListener != null) {
                    fwUpdateListener.firmwareUpdateFinished(success);
                }
            }
        });
    }

    public void setStatusChangeListener(StatusChangeListener statusChangeListener) {
        this.statusChangeListener = statusChangeListener;
    }

    // MARK: - What the subclasses supply

    /** Asset files handed to the device library at offline init. */
    protected abstract List<String> getProductSpecificResources();

    protected abstract void edlibConnectNotification(Map.Entry<String, Object> entry);

    protected abstract void edlibDisconnectNotification();

    protected abstract void forceUpdateWillBeNeeded(ConnectedLine6Device connectedLine6Device);

    protected abstract void onLine6DeviceStateCreated(ConnectedLine6Device connectedLine6Device);

    protected abstract void deviceSettingChangedNotification(String name, Object value);

    protected abstract void presetValueChangedNotification(String group, String param, Object value);

    protected abstract void presetSelectedNotification(int index);

    protected abstract void footPedalChangedNotification(boolean connected);

    protected abstract void tunerEngagedNotification();

    protected abstract void tunerReadingNotification(String note, float cents);

    // MARK: - Library calls

    /**
     * Reads the product specific resources from the assets and starts the library offline; the
     * connect notification follows.
     */
    void initializeOfflineLibrary(int deviceProductId, int offlineFwVersion) {
        // Resources are keyed by asset name. An asset that cannot be read is left out rather than
        // aborting init, so the library gets whatever could be read.
        Map<String, byte[]> resources = new HashMap<String, byte[]>();
        for (String name : getProductSpecificResources()) {
            byte[] content = readAsset(name);
            if (content != null) {
                resources.put(name, content);
            }
        }
        // The offline device gets a null Bluetooth device and the product id and firmware version
        // passed in, not values read from the library.
        offlineLine6Device = new ConnectedLine6Device(null, deviceProductId, offlineFwVersion);
        deviceLibrary.initOffline(deviceProductId, offlineFwVersion, resources);
    }

    protected byte[] readAsset(String name) {
        try {
            // The stream is closed in finally even when reading fails; an IOException from open,
            // read or close makes the method return null.
            InputStream in = context.getAssets().open(name);
            try {
                return Utils.readAll(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot read asset " + name, e);
            return null;
        }
    }

    /** Creates the state of the amp just opened and hands it to the subclasses. */
    void initializeLine6DeviceState() {
        // Product id and firmware version are read back from the library, which has just opened
        // the amp, and paired with the linked Bluetooth device.
        connectedLine6Device = new ConnectedLine6Device(connectedBluetoothDevice,
                deviceLibrary.getProductId(), deviceLibrary.getFirmwareVersion());
        // The field is set before the hook runs, so within the hook getConnectedLine6Device
        // already returns the new state as long as the link is up.
        onLine6DeviceStateCreated(connectedLine6Device);
    }

    void destroyLine6DeviceState() {
        // Only the amp state is dropped; the link and the offline device remain, so
        // getConnectedLine6Device falls back to the offline device.
        connectedLine6Device = null;
    }

    public boolean isConnectedSPP(BluetoothDevice bluetoothDevice) {
        // The volatile field is read once, so a concurrent closeSppSocket cannot make it null
        // between the null check and getAddress.
        BluetoothDevice connected = connectedBluetoothDevice;
        // Devices are compared by hardware address, so two BluetoothDevice objects for the same
        // amp match; a null argument throws.
        return connected != null && connected.getAddress().equals(bluetoothDevice.getAddress());
    }

    boolean hasConnectedSPP() {
        return connectedBluetoothDevice != null;
    }

    /**
     * Opens the SPP link to the device (closing a link to another one) and the library in a mode:
     * 0 normal, 2 firmware update. Returns the library's code: 0/1 accepted (connect notification
     * follows), -9100 firmware below the minimum, -9101 bricked, anything else a failure. On a
     * refusal the link is closed; a device that can only be updated is remembered for the update.
     */
    int openWithDeviceInMode(BluetoothDevice bluetoothDevice, int mode, int maxFwVersion) {
        // A device already linked is not relinked, so reopening the library in another mode reuses
        // the existing link.
        if (!isConnectedSPP(bluetoothDevice)) {
            // A link to a different device is closed first, so at most one device is linked at a
            // time.
            if (hasConnectedSPP()) {
                stopSppThreads();
                closeSppSocket();
            }
            int linkStatus = deviceLibrary.openLink(bluetoothDevice.getAddress());
            if (linkStatus != DeviceLibrary.OK) {
                Log.d(TAG, "SPP link failed: " + linkStatus);
                // The library's link code is returned as is, and no device is recorded.
                return linkStatus;
            }
            // The device is recorded only after openLink succeeded.
            connectedBluetoothDevice = bluetoothDevice;
        }

        int status = deviceLibrary.open(mode, maxFwVersion);
        // For these two codes the hook receives a device built from the parameter and the ids the
        // library reports, because the link is closed just below and the field cleared.
        if (status == DeviceLibrary.ERR_FIRMWARE_BELOW_MINIMUM || status == DeviceLibrary.ERR_BRICKED) {
            forceUpdateWillBeNeeded(new ConnectedLine6Device(bluetoothDevice,
                    deviceLibrary.getProductId(), deviceLibrary.getFirmwareVersion()));
        }
        // Every code except OK and OK_ALREADY_OPEN closes the link, the two update-only codes
        // included. E.g. ERR_BRICKED first reports the needed update, then closes.
        if (status != DeviceLibrary.OK && status != DeviceLibrary.OK_ALREADY_OPEN) {
            stopSppThreads();
            closeSppSocket();
        }
        return status;
    }

    /** Stops the traffic on the SPP link. */
    void stopSppThreads() {
        // Only closes the library's link; connectedBluetoothDevice stays set until closeSppSocket,
        // which is why both are called together above.
        deviceLibrary.closeLink();
    }

    void closeSppSocket() {
        // Only forgets the device; the link itself is closed by stopSppThreads.
        connectedBluetoothDevice = null;
    }

    /** Leaves the open mode; the disconnect notification follows. */
    void closeEdlibMode() {
        deviceLibrary.closeMode();
    }

    int startFirmwareUpdate(byte[] firmwareImage) {
        // Returns the library's status at once; progress and the outcome arrive later through
        // fwUpdateListener.
        return deviceLibrary.startFirmwareUpdate(firmwareImage);
    }

    public BluetoothDevice getConnectedBluetoothDevice() {
        return connectedBluetoothDevice;
    }

    /**
     * The amp whose state the library holds while the link is up, else the offline device.
     */
    public ConnectedLine6Device getConnectedLine6Device() {
        // The volatile field is read once, as in isConnectedSPP.
        ConnectedLine6Device connected = connectedLine6Device;
        // Without a link the offline device is returned even if amp state is still set, and the
        // result is null when offline init never ran.
        return connected != null && hasConnectedSPP() ? connected : offlineLine6Device;
    }

    /** A device setting as the library holds it (null for names the device does not have). */
    public Object GetDeviceSetting(String name) {
        // Passed straight to the library on every call; nothing is cached here.
        return deviceLibrary.getSetting(name);
    }
}
