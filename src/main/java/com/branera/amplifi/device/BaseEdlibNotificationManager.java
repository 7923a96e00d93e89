/*
 * Each callback of the three listener interfaces builds one new event object from its arguments
 * and posts it on the bus. The class keeps no state beyond the bus, so the calls need no
 * particular order. Status callbacks become connection and update events, notification callbacks
 * become preset-editor events, and tuner callbacks become tuner events. Subclasses reach the same
 * bus through the protected field to post events of their own.
 */
package com.branera.amplifi.device;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.branera.amplifi.device.events.DeviceConnectionFailedEvent;
import com.branera.amplifi.device.events.DeviceIsBrickedEvent;
import com.branera.amplifi.device.events.DevicePresetChangeEvent;
import com.branera.amplifi.device.events.DeviceReconnectionAttemptEvent;
import com.branera.amplifi.device.events.DeviceStateChangeEvent;
import com.branera.amplifi.device.events.FootPedalChangeEvent;
import com.branera.amplifi.device.events.ForceUpdateDeviceEvent;
import com.branera.amplifi.device.events.NoNeedToForceUpdateDeviceEvent;
import com.branera.amplifi.device.events.OfflineInitializedEvent;
import com.branera.amplifi.device.events.TunerEngagedEvent;
import com.branera.amplifi.device.events.TunerReadingEvent;
import com.branera.amplifi.device.interfaces.NotificationListener;
import com.branera.amplifi.device.interfaces.StatusChangeListener;
import com.branera.amplifi.device.interfaces.TunerListener;
import com.branera.amplifi.helpers.MainThreadBus;
import com.branera.amplifi.ui.editor.events.PresetChangedEvent;
import com.branera.amplifi.ui.editor.events.PresetMetaChangeEvent;
import com.branera.amplifi.ui.editor.events.PresetParameterChangeEvent;
import com.branera.amplifi.ui.editor.events.TweakAssignChangeEvent;
import com.branera.amplifi.ui.editor.events.VolumeChangeEvent;

import java.util.HashMap;

/**
 * Turns the device layer's status, notification and tuner callbacks into bus events, delivered
 * on the main thread.
 */
public class BaseEdlibNotificationManager implements StatusChangeListener, NotificationListener, TunerListener {

    /**
     * Log tag; in this class only the guitar-status callback writes to the log.
     */
    private static final String TAG = BaseEdlibNotificationManager.class.getSimpleName();

    /**
     * Protected so subclasses post through the same bus; it is final, so it is set once by the
     * constructor.
     */
    protected final MainThreadBus bus;

    public BaseEdlibNotificationManager(MainThreadBus bus) {
        this.bus = bus;
    }

    // MARK: - Status

    @Override
    public void offlineInitialized() {
        bus.post(new OfflineInitializedEvent());
    }

    @Override
    public void connectionFailed() {
        bus.post(new DeviceConnectionFailedEvent());
    }

    @Override
    public void reconnectionAttempt(BluetoothDevice bluetoothDevice) {
        // The Bluetooth device is dropped, because the event carries no data, so subscribers
        // cannot tell which amp is being retried.
        bus.post(new DeviceReconnectionAttemptEvent());
    }

    @Override
    public void deviceHasToBeUpdated(BluetoothDevice bluetoothDevice, int midiId, int maxProperFwVersion) {
        // The device, midiId and maxProperFwVersion are all discarded; the event only signals that
        // an update is required.
        bus.post(new ForceUpdateDeviceEvent());
    }

    @Override
    public void deviceIsBricked(BluetoothDevice bluetoothDevice) {
        bus.post(new DeviceIsBrickedEvent());
    }

    @Override
    public void stateChange(AmplifiDeviceManager.AmplifiDeviceManagerState state) {
        // The state is passed through unchanged; subscribers test it with
        // DeviceStateChangeEvent.isDeviceConnected or read it with getState.
        bus.post(new DeviceStateChangeEvent(state));
    }

    @Override
    public void cleanDeviceForceUpdateState() {
        bus.post(new NoNeedToForceUpdateDeviceEvent());
    }

    // MARK: - Notifications

    /**
     * The subclass posts the status; here it is only logged.
     */
    @Override
    public void variaxConnected(Long status) {
        Log.d(TAG, "Guitar connection status: " + status);
    }

    @Override
    public void presetParameterChanged(String groupId, String paramId, Object value, boolean onDevice) {
        // All four arguments go into the event unchanged; value stays an Object, so subscribers
        // cast it according to the parameter it belongs to.
        bus.post(new PresetParameterChangeEvent(groupId, paramId, value, onDevice));
    }

    @Override
    public void presetChanged() {
        bus.post(new PresetChangedEvent());
    }

    @Override
    public void devicePresetChanged() {
        bus.post(new DevicePresetChangeEvent());
    }

    @Override
    public void presetMetaChanged() {
        bus.post(new PresetMetaChangeEvent());
    }

    @Override
    public void fxReordered(HashMap<String, String> newFxGroups) {
        // The map reference is handed to the FxReorderedEvent constructor exactly as it was
        // received.
        bus.post(new FxReorderedEvent(newFxGroups));
    }

    @Override
    public void tweakAssignChanged() {
        bus.post(new TweakAssignChangeEvent());
    }

    @Override
    public void footPedalChanged(boolean connected) {
        // The pedal flag is the only data forwarded; true and false both produce an event.
        bus.post(new FootPedalChangeEvent(connected));
    }

    @Override
    public void volumeChanged() {
        bus.post(new VolumeChangeEvent());
    }

    // MARK: - Tuner

    @Override
    public void tunerEngaged() {
        bus.post(new TunerEngagedEvent());
    }

    @Override
    public void tunerReading(String note, float cents) {
        // One event is posted per reading, so a stream of readings yields a stream of posts
        // carrying the note and cents unchanged.
        bus.post(new TunerReadingEvent(note, cents));
    }
}
