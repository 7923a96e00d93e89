/*
 * The constructor registers one receiver for ACL connect, ACL disconnect and A2DP state
 * broadcasts, and onReceive dispatches each broadcast by its action. Subclasses supply the two
 * tests: which devices count as supported, and which device names mean old firmware.
 * checkForOutdatedDevices applies both tests to the paired devices and posts at most one warning.
 */
package com.branera.amplifi.device;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.branera.amplifi.device.events.AudioSinkConnectedEvent;
import com.branera.amplifi.device.events.OutdatedFirmwareDetectedEvent;
import com.branera.amplifi.helpers.MainThreadBus;

/**
 * Listens to the system's Bluetooth broadcasts: a supported device's link coming up or going down
 * goes to the EditorBuffer's scenarios; an audio sink connecting is posted on the bus.
 */
public abstract class DeviceConnectionManager {

    private static final String TAG = DeviceConnectionManager.class.getSimpleName();

    protected final EditorBuffer editorBuffer;
    protected final MainThreadBus bus;

    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Read before the action is checked; the A2DP branch never uses it.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String action = intent.getAction();
            if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                // A missing state extra gives the default -1, which never equals STATE_CONNECTED;
                // disconnects and intermediate states post nothing.
                if (intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1) == BluetoothProfile.STATE_CONNECTED) {
                    bus.post(new AudioSinkConnectedEvent());
                }
            } else if (checkIfSupportedDevice(device)) {
                // Reached only for a supported device and a non-A2DP action; with this filter,
                // that leaves the two ACL actions.
                Log.d(TAG, action + ": " + device.getAddress());
                if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    editorBuffer.line6BluetoothDeviceSystemConnected(device);
                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    editorBuffer.line6BluetoothDeviceSystemDisconnected(device);
                }
            }
        }
    };

    /**
     * Registering in the constructor means the receiver is live as soon as an instance exists.
     */
    public DeviceConnectionManager(Context context, EditorBuffer editorBuffer, MainThreadBus bus) {
        this.editorBuffer = editorBuffer;
        this.bus = bus;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        // Registered on the application context, so the receiver is tied to the process rather
        // than to the Context passed in.
        context.getApplicationContext().registerReceiver(bluetoothReceiver, filter);
    }

    /**
     * The receiver and checkForOutdatedDevices both act only on devices for which this returns
     * true.
     */
    public abstract boolean checkIfSupportedDevice(BluetoothDevice deviceChanged);

    /**
     * Receives the device's Bluetooth name, so firmware age is judged from the name alone.
     */
    protected abstract boolean isOldFirmware(String deviceName);

    /** Posts OutdatedFirmwareDetectedEvent when a paired supported device's firmware is too old. */
    public void checkForOutdatedDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is null when the hardware has no Bluetooth; nothing is posted then.
        if (adapter == null) {
            return;
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (checkIfSupportedDevice(device) && isOldFirmware(device.getName())) {
                bus.post(new OutdatedFirmwareDetectedEvent());
                // Stops at the first match, so several outdated amps still yield a single event.
                return;
            }
        }
    }
}
