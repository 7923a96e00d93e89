/*
 * Puts simulated amps where the app's device layer will find them and pumps the app's loopers
 * until the device layer has reacted. pair bonds a device on the shadow adapter, and systemConnect
 * or systemDisconnect sends the ACL broadcast the app listens for. idleAll and idleUntil then run
 * the posted work. pairAndConnect chains these steps in a fixed order: register the amp, wait for
 * the offline start, bond, broadcast, and poll the EditorBuffer until it is online with that
 * address. Every wait ends in TestUtil.idleUntil, so it is bounded by wall-clock time and never
 * advances the shadow clock.
 */
package com.branera.amplifi;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.branera.amplifi.device.EditorBuffer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import roboguice.RoboGuice;
import standin.amp.AmpStandIn;
import standin.amp.SimulatedAmp;

/**
 * Puts simulated amps where the app finds them: bonded on the shadow Bluetooth adapter, connected
 * through the system's ACL broadcast, and idles the app's loopers until the device layer is done.
 */
public final class AmpTestSupport {

    /**
     * Wall-clock bound in milliseconds for idleUntil. Because the shadow clock is never advanced,
     * a condition that needs delayed work fails after these 10 seconds.
     */
    private static final long TIMEOUT_MS = 10000;

    private AmpTestSupport() {
    }

    public static EditorBuffer editorBuffer() {
        // Looks up EditorBuffer through the application's RoboGuice injector on every call instead
        // of caching it.
        return RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(EditorBuffer.class);
    }

    /** Registers the amp at the minimum supported firmware, pairs it and connects it; returns when CONNECTED. */
    public static SimulatedAmp pairAndConnect(String address, String bluetoothName, long midiId) {
        SimulatedAmp amp = AmpStandIn.add(address, midiId, EnvironmentSettings.MIN_SUPPORTED_FIRMWARE_VERSION);
        // Waits for the offline start before bonding, so the ACL broadcast reaches a device layer
        // that has finished initializing.
        waitOffline();
        systemConnect(pair(address, bluetoothName));
        EditorBuffer buffer = editorBuffer();
        // The address check keeps an amp connected earlier from satisfying the wait when a second
        // amp is being connected.
        idleUntil(() -> buffer.hasConnectedSppAndIsOnline()
                && buffer.getConnectedBluetoothDevice().getAddress().equals(address));
        return amp;
    }

    /** Bonds a device with this address and name on the shadow Bluetooth adapter. */
    public static BluetoothDevice pair(String address, String bluetoothName) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(bluetoothName);
        // Copies the current bonded set and adds to it, so devices bonded earlier stay bonded. A
        // device that is already bonded leaves the set unchanged.
        Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return device;
    }

    /** The system's broadcast for a device's Bluetooth link coming up. */
    public static void systemConnect(BluetoothDevice device) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idleAll();
    }

    /** The system's broadcast for a device's Bluetooth link going down. */
    public static void systemDisconnect(BluetoothDevice device) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idleAll();
    }

    /** Waits for the offline start (OfflineInitializedEvent delivered, EditorBuffer.isInitialized()). */
    public static void waitOffline() {
        EditorBuffer buffer = editorBuffer();
        idleUntil(buffer::isInitialized);
    }

    /** Runs what is due on the main looper and on every background looper (device threads included). */
    public static void idleAll() {
        // Three rounds give work that one looper posts to another a chance to run in a later
        // round. A longer chain of hand-offs is left for the next call.
        for (int round = 0; round < 3; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Skips the main looper, which is idled above, and any looper whose thread has
                // already ended.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
        // A last pass runs results that background loopers posted to the main looper during the
        // final round.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles all loopers until the condition holds (real-time timeout, no clock advance). */
    public static void idleUntil(BooleanSupplier condition) {
        // The condition is tested only after a full idleAll, so background replies have been
        // handed to the main thread first.
        TestUtil.idleUntil(() -> {
            idleAll();
            return condition.getAsBoolean();
        }, TIMEOUT_MS);
    }
}
