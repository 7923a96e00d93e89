/*
 * Exercises the device layer through EditorBuffer and the bus events it posts, using amps
 * registered in AmpStandIn and connected through the shadow Bluetooth adapter and ACL broadcasts.
 * Events records every event of interest in arrival order. Tests wait with idleUntil for an event
 * type or for a settled connection state, and some advance the main looper's clock to reach retry
 * timers. The cases cover the offline start, unreachable, vanishing and bricked amps, forced and
 * normal firmware updates, switching between two amps, and an advanced-routing user keeping the
 * first amp.
 */
package com.branera.amplifi.device;

import static com.branera.amplifi.AmpTestSupport.idleAll;
import static com.branera.amplifi.AmpTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothDevice;

import com.branera.amplifi.AmpTestSupport;
import com.branera.amplifi.EnvironmentSettings;
import com.branera.amplifi.cloud.login.LoginResponse;
import com.branera.amplifi.cloud.network.CloudApiManager;
import com.branera.amplifi.credentials.AccountManager;
import com.branera.amplifi.credentials.UserData;
import com.branera.amplifi.device.events.DeviceConnectionFailedEvent;
import com.branera.amplifi.device.events.DeviceIsBrickedEvent;
import com.branera.amplifi.device.events.DeviceReconnectionAttemptEvent;
import com.branera.amplifi.device.events.DeviceStateChangeEvent;
import com.branera.amplifi.device.events.ForceUpdateDeviceEvent;
import com.branera.amplifi.device.events.NoNeedToForceUpdateDeviceEvent;
import com.branera.amplifi.device.events.OfflineInitializedEvent;
import com.branera.amplifi.device.models.ConnectedLine6Device;
import com.branera.amplifi.helpers.MainThreadBus;
import com.branera.amplifi.ui.editor.events.PresetParameterChangeEvent;
import com.branera.amplifi.ui.firmware.events.FirmwareUpdateAvailableEvent;
import com.branera.amplifi.ui.firmware.events.FirmwareUpdateCompletedEvent;
import com.branera.amplifi.ui.firmware.events.FirmwareUpdateProgressEvent;
import com.branera.amplifi.ui.firmware.events.FirmwareUpdatesLoadedEvent;
import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import roboguice.RoboGuice;
import standin.amp.AmpStandIn;
import standin.amp.SimulatedAmp;
import standin.cloud.CloudServer;

/** The device layer (EdlibScenarioManager over AmplifiDeviceManager) against the amp stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceLayerTest {

    private static final String FX = "00:11:22:33:44:01";
    private static final String FX_1500 = "00:11:22:33:44:02";
    private static final long FX_ID = 0x200004L;
    private static final long FX_1500_ID = 0x200005L;
    /**
     * The firmware version the simulated amp reports after runFirmwareUpdate has flashed the image
     * the cloud offers.
     */
    private static final int NEWEST_FIRMWARE = 17891328;

    /** Every bus event of the device layer, in order. */
    public static class Events {
        /**
         * Wrapped with Collections.synchronizedList, and of() iterates while holding the list's
         * lock, as that wrapper requires for iteration.
         */
        final List<Object> all = Collections.synchronizedList(new ArrayList<Object>());

        @Subscribe public void on(OfflineInitializedEvent e) { all.add(e); }
        @Subscribe public void on(DeviceStateChangeEvent e) { all.add(e); }
        @Subscribe public void on(DeviceReconnectionAttemptEvent e) { all.add(e); }
        @Subscribe public void on(DeviceConnectionFailedEvent e) { all.add(e); }
        @Subscribe public void on(ForceUpdateDeviceEvent e) { all.add(e); }
        @Subscribe public void on(NoNeedToForceUpdateDeviceEvent e) { all.add(e); }
        @Subscribe public void on(DeviceIsBrickedEvent e) { all.add(e); }
        @Subscribe public void on(PresetParameterChangeEvent e) { all.add(e); }
        @Subscribe public void on(FirmwareUpdatesLoadedEvent e) { all.add(e); }
        @Subscribe public void on(FirmwareUpdateAvailableEvent e) { all.add(e); }
        @Subscribe public void on(FirmwareUpdateProgressEvent e) { all.add(e); }
        @Subscribe public void on(FirmwareUpdateCompletedEvent e) { all.add(e); }

        <T> List<T> of(Class<T> type) {
            List<T> found = new ArrayList<T>();
            synchronized (all) {
                for (Object event : all) {
                    if (type.isInstance(event)) {
                        found.add(type.cast(event));
                    }
                }
            }
            return found;
        }

        <T> T last(Class<T> type) {
            // Returns null when no event of the type has arrived yet, which is what waitFor polls
            // for.
            List<T> found = of(type);
            return found.isEmpty() ? null : found.get(found.size() - 1);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Events events = new Events();
    private EditorBuffer buffer;

    @Before
    public void setUp() {
        // Clears the amps registered by earlier tests before this one registers its own.
        AmpStandIn.reset();
        // The recorder is registered before waiting for the offline start, so the first test can
        // still find OfflineInitializedEvent.
        RoboGuice.getInjector(app).getInstance(MainThreadBus.class).register(events);
        buffer = AmpTestSupport.editorBuffer();
        AmpTestSupport.waitOffline();
    }

    private <T> T waitFor(final Class<T> type) {
        // Any event of the type seen earlier in the test also ends the wait, and the newest one is
        // returned.
        idleUntil(() -> events.last(type) != null);
        return events.last(type);
    }

    private void waitState(final boolean online) {
        // Requires the wanted online state and also no connect or disconnect in progress, so a
        // connection still in transition does not count as settled.
        idleUntil(() -> buffer.hasConnectedSppAndIsOnline() == online && !buffer.isConnecting()
                && buffer.state != AmplifiDeviceManager.AmplifiDeviceManagerState.DISCONNECTING);
    }

    private BluetoothDevice connect(String address, String name) {
        BluetoothDevice device = AmpTestSupport.pair(address, name);
        AmpTestSupport.systemConnect(device);
        return device;
    }

    @Test
    public void offlineStartLoadsTheDefaultPresetAndEditsIt() {
        waitFor(OfflineInitializedEvent.class);
        assertEquals("New Tone", buffer.getMetaName());
        assertEquals("variax", buffer.getProcessorsViewsDescriptions().getFirst().getProcessorNameId());
        assertEquals("AmpAmericanBlues", buffer.getProcessorModel("amp").getSymbolicID());
        assertEquals(ConnectedLine6Device.Model.FIREHAWK_FX, buffer.getConnectedLine6Device().getModel());
        assertFalse(buffer.isDirty());

        // The value can be read back right after the async set, and the buffer turns dirty.
        buffer.setProcessorParamValueAsync("amp", "Drive", 0.8f);
        assertEquals(0.8f, (Float) buffer.getProcessorParamValue("amp", "Drive"), 1e-6);
        assertTrue(buffer.isDirty());
        // With no amp connected, the change event reports that the change was not on a device.
        assertFalse(waitFor(PresetParameterChangeEvent.class).wasOnDevice());
        assertFalse(buffer.isHardwarePresetLoaded());

        // A name of a single space must fail the validation for saving.
        buffer.setMetaAsync(" ", "", "", "", "", "", "", "");
        assertNotEquals("OK", buffer.getValidationStatusForSaving(app));
    }

    @Test
    public void unreachableAmpGetsFourOpenAttemptsSixSecondsApart() {
        AmpStandIn.add(FX, FX_ID, EnvironmentSettings.MIN_SUPPORTED_FIRMWARE_VERSION).setReachable(false);
        connect(FX, "Firehawk_FX");
        // The first attempt happens right after the ACL broadcast, without any clock advance.
        idleUntil(() -> events.of(DeviceReconnectionAttemptEvent.class).size() == 1);
        // Trace: after each attempt, advancing 5 seconds shows no new attempt, and one more second
        // brings the next one. The count goes 1, 2, 3, 4, so attempts are 6 seconds apart.
        for (int attempt = 2; attempt <= 4; attempt++) {
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            idleAll();
            assertEquals(attempt - 1, events.of(DeviceReconnectionAttemptEvent.class).size());
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            final int expected = attempt;
            idleUntil(() -> events.of(DeviceReconnectionAttemptEvent.class).size() == expected);
        }
        // A further 30 seconds brings no fifth attempt, and the buffer ends neither online nor
        // connecting.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        idleAll();
        assertEquals(4, events.of(DeviceReconnectionAttemptEvent.class).size());
        assertFalse(buffer.hasConnectedSppAndIsOnline());
        assertFalse(buffer.isConnecting());
    }

    @Test
    public void ampLostWhileConnectingFailsTheConnectAndLetsTheNextOneRun() {
        SimulatedAmp amp = AmpStandIn.add(FX, FX_ID, EnvironmentSettings.MIN_SUPPORTED_FIRMWARE_VERSION);
        // An amp that does not answer keeps the connect in progress, so it can be made unreachable
        // partway through.
        amp.setAnswering(false);
        BluetoothDevice device = connect(FX, "Firehawk_FX");
        idleUntil(buffer::isConnecting);
        amp.setReachable(false);
        waitFor(DeviceConnectionFailedEvent.class);
        waitState(false);

        // Restoring the amp and broadcasting again shows that the failed attempt left nothing
        // blocking a new connect.
        amp.setReachable(true);
        amp.setAnswering(true);
        AmpTestSupport.systemConnect(device);
        waitState(true);
        assertTrue(buffer.isConnectedSPP(device));
    }

    @Test
    public void brickedAmpIsReportedAndNotRetried() {
        AmpStandIn.add(FX, FX_ID, EnvironmentSettings.MIN_SUPPORTED_FIRMWARE_VERSION).setBricked(true);
        connect(FX, "Firehawk_FX");
        waitFor(DeviceIsBrickedEvent.class);
        // Advancing 10 seconds, beyond the 6-second retry interval seen above, still leaves a
        // single attempt.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        idleAll();
        assertEquals(1, events.of(DeviceReconnectionAttemptEvent.class).size());
        assertFalse(buffer.hasConnectedSppAndIsOnline());
    }

    @Test
    public void firmwareBelowMinimumForcesAnUpdateThatThenConnects() {
        // One version below the minimum is enough to make the device layer force an update instead
        // of connecting.
        SimulatedAmp amp = AmpStandIn.add(FX, FX_ID, EnvironmentSettings.MIN_SUPPORTED_FIRMWARE_VERSION - 1);
        BluetoothDevice device = connect(FX, "Firehawk_FX");
        waitFor(ForceUpdateDeviceEvent.class);
        assertTrue(buffer.isInForceUpdateState());
        assertEquals(ConnectedLine6Device.Model.FIREHAWK_FX, buffer.getForceUpdateLine6Device().getModel());
        assertFalse(buffer.hasConnectedSppAndIsOnline());

        runFirmwareUpdate(buffer.getForceUpdateLine6Device());
        waitFor(NoNeedToForceUpdateDeviceEvent.class);
        assertFalse(buffer.isInForceUpdateState());
        assertEquals(NEWEST_FIRMWARE, amp.getFirmwareVersion());

        // After the update the amp connects only when a fresh ACL broadcast arrives.
        AmpTestSupport.systemConnect(device);
        waitState(true);
        assertTrue(buffer.isConnectedSPP(device));
    }

    @Test
    public void firmwareUpdateOfTheConnectedAmpRunsToItsEnd() {
        SimulatedAmp amp = AmpTestSupport.pairAndConnect(FX, "Firehawk_FX", FX_ID);
        runFirmwareUpdate(buffer.getConnectedLine6Device());
        assertEquals(NEWEST_FIRMWARE, amp.getFirmwareVersion());
        // After the connected amp is updated, the connection settles offline.
        waitState(false);
        assertFalse(buffer.isFirmwareUpdating());
    }

    /** Logs a user in at the cloud stand-in, loads the update list and flashes the newest image. */
    private void runFirmwareUpdate(ConnectedLine6Device device) {
        CloudServer server = CloudServer.start();
        // The cloud is reset and ann added on every call, and her token is stored as the app's
        // user data before the update list is loaded.
        server.reset();
        server.addUser("ann", "secret1", "ann@example.com");
        LoginResponse login = new CloudApiManager(app).login("ann", "secret1");
        AccountManager.setUserData(app, new UserData(login.getUsername(), login.getToken(), false));

        DeviceUpdateManager updates = RoboGuice.getInjector(app).getInstance(DeviceUpdateManager.class);
        // Loading is asynchronous; FirmwareUpdatesLoadedEvent marks the end, and exactly one
        // available update must have been posted by then.
        updates.loadFirmwareUpdates(device);
        waitFor(FirmwareUpdatesLoadedEvent.class);
        assertEquals(1, events.of(FirmwareUpdateAvailableEvent.class).size());
        updates.startUpdate();
        FirmwareUpdateCompletedEvent completed = waitFor(FirmwareUpdateCompletedEvent.class);
        assertTrue(completed.isSuccess());
        assertEquals("FIREHAWK_FX", completed.getModelName());
        // The newest progress event must report 100 percent.
        assertEquals(100, events.last(FirmwareUpdateProgressEvent.class).getPercent());
    }

    @Test
    public void systemConnectOfAnotherAmpSwitchesToIt() {
        SimulatedAmp first = AmpTestSupport.pairAndConnect(FX, "Firehawk_FX", FX_ID);
        // The second pairAndConnect returns only once the buffer is online with FX_1500's address.
        AmpTestSupport.pairAndConnect(FX_1500, "Firehawk_1500", FX_1500_ID);
        assertEquals(ConnectedLine6Device.Model.FIREHAWK_1500, buffer.getConnectedLine6Device().getModel());
        // A change made on the first amp after the switch must not reach the buffer, whose value
        // stays different from 0.1.
        first.setParam("amp", "Drive", 0.1f);
        idleAll();
        assertNotEquals(0.1f, (Float) buffer.getProcessorParamValue("amp", "Drive"), 1e-6);
    }

    @Test
    public void advancedRoutingUserKeepsTheConnectedAmp() {
        // Advanced routing is switched on for a logged-in user before any amp connects.
        AccountManager.setUserData(app, new UserData("ann", "token", false));
        AccountManager.setUserAdvancedRouting(app, true);
        AmpTestSupport.pairAndConnect(FX, "Firehawk_FX", FX_ID);
        AmpStandIn.add(FX_1500, FX_1500_ID, EnvironmentSettings.MIN_SUPPORTED_FIRMWARE_VERSION);
        // The broadcast for the second amp arrives while the first is connected, and the buffer
        // must keep FX.
        connect(FX_1500, "Firehawk_1500");
        idleAll();
        assertEquals(FX, buffer.getConnectedBluetoothDevice().getAddress());
        assertEquals(ConnectedLine6Device.Model.FIREHAWK_FX, buffer.getConnectedLine6Device().getModel());
    }

    @Test
    public void ampGoingAwayIsAnUnexpectedDisconnect() {
        SimulatedAmp amp = AmpTestSupport.pairAndConnect(FX_1500, "Firehawk_1500", FX_1500_ID);
        // The amp becomes unreachable after the connection was established, which must end in a
        // failed-connection event.
        amp.setReachable(false);
        waitFor(DeviceConnectionFailedEvent.class);
        waitState(false);
        assertFalse(events.last(DeviceStateChangeEvent.class).isDeviceConnected());
        // After the loss, the buffer reports the same model as the offline start, not FX_1500's
        // model.
        assertEquals(ConnectedLine6Device.Model.FIREHAWK_FX, buffer.getConnectedLine6Device().getModel());
    }
}
