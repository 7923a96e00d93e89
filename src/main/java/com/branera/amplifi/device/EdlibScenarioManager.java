/*
 * Runs connection work with a Bluetooth device as a queue of scenario objects, so that offline
 * setup, online connect, disconnect and firmware update never overlap. Public entry points and
 * unexpected disconnects add scenarios through postScenario. runNextScenario starts the head of
 * the queue only when no scenario is current and the manager state allows it; scenarios it rejects
 * are thrown away. Each started scenario's onStarted runs on a dedicated handler thread. The
 * library's connect and disconnect notifications go to the current scenario until it calls
 * scenarioFinish, which clears it and starts the next one. The queue and the current scenario are
 * guarded by a reentrant lock, and state writes go through changeState so the status listener
 * hears of them.
 */
package com.branera.amplifi.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.inject.Inject;
import com.branera.amplifi.EnvironmentSettings;
import com.branera.amplifi.credentials.AccountManager;
import com.branera.amplifi.device.interfaces.EdlibConnectionInterface;
import com.branera.amplifi.device.models.ConnectedLine6Device;
import com.branera.amplifi.device.models.Line6Device;

import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class EdlibScenarioManager extends AmplifiDeviceManager implements EdlibConnectionInterface {

    // MARK: - Static members

    private static final String TAG = EdlibScenarioManager.class.getSimpleName();
    /**
     * Wait before a failed online open is retried; it becomes the start delay of the same scenario
     * object when it is posted again.
     */
    private static final int NEXT_RECONNECT_DELAY_MILLIS = 6000;
    /**
     * Retries continue while the attempt counter is at most this. The counter goes up in
     * onStarted, so the first open plus three retries gives four attempts in all.
     */
    private static final int RECONNECT_COUNT_MAX = 3;

    // MARK: - Private members

    protected AmplifiDeviceManagerState state;
    /**
     * Monitor held only while changeState writes the state field.
     */
    private final Object stateChangeLock = new Object();
    /**
     * Guards edlibScenarios and the choice of currentScenario; being a ReentrantLock, the thread
     * holding it may take it again.
     */
    private final Lock scenarioChangeLock = new ReentrantLock();

    /**
     * Set once the offline scenario sees its first library connect; volatile so isInitialized sees
     * the write from other threads.
     */
    private volatile boolean offlineInitialized = false;
    /**
     * Handler on the EdlibThread looper; every scenario's onStarted is delivered through it,
     * possibly after a delay.
     */
    private final Handler scenarioHandler;

    /**
     * Scenario that receives incoming library notifications; null means the queue may start its
     * next entry.
     */
    private EdlibScenario currentScenario;
    /**
     * FIFO of pending scenarios; entries that canRunScenario rejects when they are dequeued are
     * discarded, not kept.
     */
    private LinkedList<EdlibScenario> edlibScenarios = new LinkedList<EdlibScenario>();

    /**
     * Non-null while a connected device is marked as needing a forced update; in that state
     * canRunScenario admits only firmware update scenarios.
     */
    private ConnectedLine6Device forceUpdateLine6Device;

    // MARK: - Initialization

    @Inject
    public EdlibScenarioManager(final Context context) {
        super(context);
        // Starts with no current scenario, set under the same lock that runNextScenario uses.
        scenarioChangeLock.lock();
        changeCurrentScenarioTo(null);
        scenarioChangeLock.unlock();

        // Scenario manager thread init
        HandlerThread eventThread = new HandlerThread("EdlibThread");
        // The thread is started before its looper is requested, because HandlerThread.getLooper
        // returns null for a thread that has not started.
        eventThread.start();
        scenarioHandler = new Handler(eventThread.getLooper());
    }

    // MARK: - Handling scenario workflow

    private void postScenario(final EdlibScenario task) {
        postScenario(task, 0);
    }

    /**
     * Stores the start moment as now plus delayMilis before queuing, so time spent waiting in the
     * queue counts toward the delay; then it tries to start something at once.
     */
    private void postScenario(final EdlibScenario task, final int delayMilis) {
        Log.d(TAG, "Adding scenario: " + task.getClass().getSimpleName());
        task.setStartDelay(delayMilis);
        setScenrioChangeLock();
        edlibScenarios.addLast(task);
        setScenarioChangeUnlock();

        // Called after the lock is released; runNextScenario takes the lock itself and does
        // nothing while another scenario is current.
        runNextScenario();
    }

    /**
     * Returns true only if this call made a queued scenario current and posted its start.
     */
    private boolean runNextScenario() {
        boolean scenarioWasStarted = false;
        setScenrioChangeLock();
        if (!hasCurrentScenarioSet()) {
            Log.d(TAG, "Do we have scenario we can run?");
            // Looking for scenario that we can run while fitting to workflow
            do {
                // If we run out of all scenarios to run from queue we end - nothing to do more
                if (edlibScenarios.size() <= 0) {
                    // The lock is held across the whole search, so it is released on this early
                    // return too.
                    setScenarioChangeUnlock();
                    return scenarioWasStarted;
                }

                // Dequeued before the check, so a task that canRunScenario rejects is lost and the
                // loop moves on. Example: state DISCONNECTED with queue [OnlineDisconnect,
                // OnlineConnect] discards the disconnect and starts the connect.
                EdlibScenario task = edlibScenarios.removeFirst();
                if (canRunScenario(task)) {
                    Log.d(TAG, "Scenarios left after removeFirst: " + edlibScenarios.toString());
                    changeCurrentScenarioTo(task);
                    // onStarted runs on the EdlibThread, not on the caller's thread. The runnable
                    // reads currentScenario when it fires, so if the scenario was cleared before
                    // the delay ran out, nothing is started.
                    scenarioHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            final EdlibScenario current = currentScenario;
                            if (current != null) {
                                current.onStarted();
                            }

                        }
                    }, currentScenario.getStartDelayMillis());
                    scenarioWasStarted = true;
                    break;
                }
            } while (true);
        } else {
            // Queued entries stay in place; removeFinishedScenario calls runNextScenario again
            // once the current scenario finishes.
            Log.d(TAG, "Previous scenario hasn't finished: " + currentScenario.getClass().getSimpleName());
        }
        setScenarioChangeUnlock();
        return scenarioWasStarted;
    }

    /**
     * Rules by state: OfflineConnect only before any state is set; in force-update state only
     * firmware updates; in CONNECTED a firmware update or a disconnect (subclasses included); in
     * DISCONNECTED only an online connect.
     */
    private boolean canRunScenario(final EdlibScenario task) {
        boolean returningResult = false;

        // OfflineConnectScenario.onStarted sets DISCONNECTED, so offline setup is admitted only
        // until the first state is set.
        if (task instanceof OfflineConnectScenario && state == null) {
            returningResult = true;
        } else if (isInForceUpdateState()) {
            if (task instanceof FirmwareUpdateScenario) {
                returningResult = true;
            }
        } else {
            switch (state) {
                case CONNECTED:
                    if (task instanceof FirmwareUpdateScenario) {
                        returningResult = true;
                    } else if (task instanceof OnlineDisconnectScenario) {
                        returningResult = true;
                    }
                    break;
                case DISCONNECTED:
                    if (task instanceof OnlineConnectScenario) {
                        returningResult = true;
                    }
                    break;
                // Any other state, such as CONNECTING or DISCONNECTING, throws instead of skipping
                // the task.
                default:
                    throw new IllegalStateException("Cannot run scheduled scenario: " + task.getClass().getSimpleName() +
                            " due to wrong state: " + state.toString());
            }
        }

        return returningResult;

    }

    /**
     * Only the current scenario may finish; any other task throws. After the clear, the next
     * queued scenario is tried at once, on whichever thread called scenarioFinish.
     */
    private void removeFinishedScenario(final EdlibScenario task) {

        if (currentScenario != task) {
            throw new IllegalStateException("There is some inconsistance between working: " +
                    task.getClass().getSimpleName() + " and current scenario: " +
                    (hasCurrentScenarioSet() ? currentScenario.getClass().getSimpleName() : "null"));
        }

        Log.d(TAG, "Removing scenario: " + task.getClass().getSimpleName());
        setScenrioChangeLock();
        changeCurrentScenarioTo(null);
        setScenarioChangeUnlock();
        runNextScenario();
    }

    private void setScenrioChangeLock() {
        Log.d(TAG, "Setting scenario change lock!");
        scenarioChangeLock.lock();
    }
    private void setScenarioChangeUnlock() {
        Log.d(TAG, "Setting scenario change unlock!");
        scenarioChangeLock.unlock();
    }
    /**
     * Synchronized on the manager instance, the same monitor that changeCurrentScenarioTo uses.
     */
    private synchronized boolean hasCurrentScenarioSet() {
        return currentScenario != null;
    }
    private synchronized void changeCurrentScenarioTo(final EdlibScenario task) {
        Log.d(TAG, "Changing scenario to: " + (task != null ? task.getClass().getSimpleName() : "null"));
        currentScenario = task;
        Log.d(TAG, "Scenario changed");
    }

    // MARK: - Tasks

    private abstract class EdlibScenario implements EdlibConnectionInterface {
        /**
         * Absolute wall-clock time before which the scenario should not start; it is 0 until
         * setStartDelay is called.
         */
        private long delayRequestMoment = 0;

        public void setStartDelay(long milis) {
            delayRequestMoment = System.currentTimeMillis() + milis;
        }

        /**
         * Remaining delay, never negative. Example: posted with 6000 ms at time 1000 and dequeued
         * at 3000 gives 4000; dequeued at 8000 gives 0.
         */
        private long getStartDelayMillis() {
            return Math.max(delayRequestMoment - System.currentTimeMillis(), 0);
        }

        public void onStarted() {
            Log.d(TAG, "Starting scenario: " + this.getClass().getSimpleName());
        }

        /**
         * Every scenario has to end through this call, or the queue stays blocked behind it.
         */
        public void scenarioFinish() {
            removeFinishedScenario(this);
        }

        /**
         * By default each callback throws, so a subclass accepts only the notifications it
         * overrides.
         */
        public void onEdlibConnect() {
            throw new IllegalStateException("Edlib connect shouldn't happen during: " + this.getClass().getSimpleName());
        }

        public void onEdlibDisconnect() {
            throw new IllegalStateException("Edlib disconnect shouldn't happen during: " + this.getClass().getSimpleName());
        }

        public void onEdlibConnectFailed() {
            throw new IllegalStateException("Edlib fail connect shouldn't happen during: " + this.getClass().getSimpleName());
        }

        /**
         * Identity is the class name alone: any two scenarios of the same class hash and compare
         * equal, whatever their fields hold.
         */
        @Override
        public int hashCode() {
            return this.getClass().getSimpleName().hashCode();
        }

        public boolean equals(Object anotherTask) {
            return anotherTask != null && anotherTask instanceof EdlibScenario && hashCode() == anotherTask.hashCode();
        }

        @Override
        public String toString() {
            return this.getClass().getSimpleName();
        }
    }

    /**
     * Sets up the library without a device connection, for a given product id and firmware
     * version; it ends on the first connect notification.
     */
    private class OfflineConnectScenario extends EdlibScenario {

        private final int deviceProductId;
        private final int offLineFwVersion;

        private OfflineConnectScenario(final int deviceProductId, final int offLineFwVersion) {
            super();
            this.deviceProductId = deviceProductId;
            this.offLineFwVersion = offLineFwVersion;
        }

        @Override
        public void onStarted() {
            super.onStarted();
            // Written directly, not through changeState, so the status listener is not told about
            // this transition.
            EdlibScenarioManager.this.state = AmplifiDeviceManagerState.DISCONNECTED;
            initializeOfflineLibrary(deviceProductId,offLineFwVersion);
        }

        @Override
        public void onEdlibConnect() {
            // Set before the listener callback, so isInitialized already returns true inside it.
            offlineInitialized = true;
            if (statusChangeListener != null) {
                statusChangeListener.offlineInitialized();
            }

            scenarioFinish();
        }
    }

    /**
     * Opens an online session with one Bluetooth device and retries failed opens. The same
     * instance is queued again, so reconnectCount carries over between attempts.
     */
    private class OnlineConnectScenario extends EdlibScenario {

        private int reconnectCount = 0;
        private final BluetoothDevice bluetoothDevice;

        private OnlineConnectScenario(final BluetoothDevice bluetoothDevice) {
            super();
            this.bluetoothDevice = bluetoothDevice;
            reconnectCount = 0;

            // Building a connect scenario clears force-update state at once, before it is queued,
            // so later non-update scenarios can pass canRunScenario again.
            if (forceUpdateLine6Device != null) {
                cleanForceUpdateState();
            }
        }

        @Override
        public void onStarted() {
            super.onStarted();
            // Counted on every start, including restarts posted by shouldScheduleReconnect.
            reconnectCount++;
            // State becomes CONNECTING before the open call. The result arrives later through
            // onEdlibConnect or onEdlibConnectFailed, unless the open call itself returns an error
            // code.
            changeState(AmplifiDeviceManagerState.CONNECTING);
            if (!openOnlineWithDevice(bluetoothDevice)) {
                throw new IllegalStateException("This task shouldn't run if there is improper state");
            }
        }

        @Override
        public void onEdlibConnect() {
            // Device state is set up before CONNECTED is announced, so listeners that react to the
            // state change find it ready.
            initializeLine6DeviceState();
            changeState(AmplifiDeviceManagerState.CONNECTED);
            scenarioFinish();
        }

        @Override
        public void onEdlibDisconnect() {
            // A disconnect and a failed connect get the same teardown: listener told, socket
            // threads and socket closed, state back to DISCONNECTED and the scenario finished,
            // with no retry.
            if (statusChangeListener != null) {
                statusChangeListener.connectionFailed();
            }
            stopSppThreads();
            closeSppSocket();
            cleanUpScenarioFail();
        }

        @Override
        public void onEdlibConnectFailed() {
            if (statusChangeListener != null) {
                statusChangeListener.connectionFailed();
            }
            stopSppThreads();
            closeSppSocket();
            cleanUpScenarioFail();
        }

        private boolean openOnlineWithDevice(final BluetoothDevice bluetoothDevice) {

            boolean returnResult = true;
            if (isConnectedSPP(bluetoothDevice) == true
                    && state == AmplifiDeviceManagerState.DISCONNECTED) {
                Log.d(TAG, "Cannot open normal online right now. Improper state!");
                returnResult = false;
            } else {
                if (statusChangeListener != null) {
                    statusChangeListener.reconnectionAttempt(this.bluetoothDevice);
                }

                // Results 0 and 1 mean the open was accepted and the scenario waits for a
                // notification; any other code finishes the scenario as failed before it is
                // reported.
                final int openOnlineResponse = openOnline(bluetoothDevice);
                switch (openOnlineResponse) {
                    case (0):
                    case (1):
                        break;
                    default:
                        // Runs before the inner switch, so by the time a reconnect is posted,
                        // state is DISCONNECTED and this scenario is no longer current, which lets
                        // canRunScenario admit it again.
                        cleanUpScenarioFail();

                        switch (openOnlineResponse) {
                            // Edge case. Device needs update do reach full functionality. Force this.
                            case (-9100):
                                // forceUpdateLine6Device is expected to have been set through
                                // forceUpdateWillBeNeeded; -1 is logged when it was not.
                                Log.d(TAG, String.format("Device has to be updated in order to be fully functional. ProductId %d!", forceUpdateLine6Device != null ? forceUpdateLine6Device.getMidiId():-1));
                                if (statusChangeListener != null && forceUpdateLine6Device != null) {
                                    // The version limit sent to the listener is the minimum
                                    // supported firmware version, or 0 for one specific model,
                                    // matching the name check in openOnline.
                                    int maxProperFWVersion = EnvironmentSettings.MIN_SUPPORTED_FIRMWARE_VERSION;
                                    if (forceUpdateLine6Device.getModel() == ConnectedLine6Device.Model.FIREHAWK_1500) {
                                        maxProperFWVersion = 0;
                                    }
                                    statusChangeListener.deviceHasToBeUpdated(this.bluetoothDevice, (int) forceUpdateLine6Device.getMidiId(), maxProperFWVersion);
                                }
                                break;
                            // This code is reported to the listener as a bricked device; no retry
                            // is scheduled.
                            case (-9101):
                                if (statusChangeListener != null) {
                                    statusChangeListener.deviceIsBricked(this.bluetoothDevice);
                                }
                                break;
                            // Only unrecognised codes lead to a retry; the two codes above end the
                            // scenario for good.
                            default:
                                Log.d(TAG, "Online Open unsuccessful :(. Error code: " + openOnlineResponse);
                                shouldScheduleReconnect();
                                break;
                        }
                }
            }

            return returnResult;
        }

        /**
         * Opens with mode argument 0 and a version limit of the minimum supported firmware, or 0
         * when the device name contains the given model string, compared without regard to case.
         */
        private int openOnline(final BluetoothDevice bluetoothDevice) {
            Log.d(TAG, "Open online in normal mode with device: " + bluetoothDevice.getAddress());

            int maxProperFWVersion = EnvironmentSettings.MIN_SUPPORTED_FIRMWARE_VERSION;
            if (bluetoothDevice.getName() != null && bluetoothDevice.getName().toUpperCase().contains("Firehawk_1500".toUpperCase())) {
                maxProperFWVersion = 0;
            }

            return openWithDeviceInMode(bluetoothDevice, 0, maxProperFWVersion);
        }

        /**
         * Posts this same object again with a six-second delay. Example: the fourth start sets
         * reconnectCount to 4, which is above RECONNECT_COUNT_MAX, so no fifth attempt is queued.
         */
        private void shouldScheduleReconnect() {
            Log.d(TAG, "Should schedule reconnect!?");
            if (reconnectCount <= RECONNECT_COUNT_MAX) {
                Log.d(TAG, String.format("Scheduling reconnect! Reconnect attempt %d.", reconnectCount));
                postScenario(this, NEXT_RECONNECT_DELAY_MILLIS);
            } else {
                Log.d(TAG, "Not scheduling next reconnect!");
            }
        }

        /**
         * Order matters: DISCONNECTED is set first, so the next scenario that scenarioFinish
         * starts is judged against that state.
         */
        private void cleanUpScenarioFail() {
            changeState(AmplifiDeviceManagerState.DISCONNECTED);
            scenarioFinish();
        }
    }

    /**
     * Closes the current online session; it finishes only when the library's disconnect
     * notification arrives.
     */
    private class OnlineDisconnectScenario extends EdlibScenario {

        @Override
        public void onEdlibDisconnect() {
            stopSppThreads();
            closeSppSocket();
            changeState(AmplifiDeviceManagerState.DISCONNECTED);
            scenarioFinish();
        }

        @Override
        public void onStarted() {
            super.onStarted();
            // Device state is torn down before the close request, whether or not a session is
            // actually online.
            destroyLine6DeviceState();
            disconnectCurrentSPP();
        }


        private void disconnectCurrentSPP() {
            if (hasConnectedSppAndIsOnline()) {
                changeState(AmplifiDeviceManagerState.DISCONNECTING);
                closeEdlibMode();
            }
        }

    }

    /**
     * Queued when the library disconnects while no scenario is current; it does the cleanup right
     * away in onStarted instead of asking for a close.
     */
    private class OnlineUnexpectedDisconnect extends OnlineDisconnectScenario {

        @Override
        public void onStarted() {
            if (statusChangeListener != null) {
                statusChangeListener.connectionFailed();
            }
            // Calls the inherited disconnect cleanup directly, which sets DISCONNECTED and
            // finishes this scenario.
            super.onEdlibDisconnect();
        }
    }

    /**
     * Puts the device into firmware update mode and starts the update. It stays current until
     * finishFirmwareUpdate is called, so every other queued scenario waits.
     */
    private class FirmwareUpdateScenario extends EdlibScenario {
        private BluetoothDevice firmwareUpdateDevice;
        private byte[] firmwareUpdateImage;

        public FirmwareUpdateScenario(final BluetoothDevice bluetoothDevice, final byte[] byteImage) {
            super();
            this.firmwareUpdateDevice = bluetoothDevice;
            this.firmwareUpdateImage = byteImage;
        }

        @Override
        public void onEdlibConnect() {
            // Runs when the update-mode connect succeeds; a non-zero status is only logged to
            // Crashlytics, and the scenario does not end here.
            final int status = startFirmwareUpdate(firmwareUpdateImage);
            if (status != 0) {
                Crashlytics.log("StartFirmwareUpdate didn't return success.");
            }
        }

        @Override
        public void onEdlibDisconnect() {

            // Socket threads and the socket are closed only when the connected device is a
            // different one; for the same device they are left open before the update-mode open.
            if (!getConnectedBluetoothDevice().equals(firmwareUpdateDevice)) {
                stopSppThreads();
                closeSppSocket();
            }

            openFirmwareUpdateAsync(firmwareUpdateDevice);
        }

        @Override
        public void onStarted() {
            super.onStarted();
            // If a session is online, it is closed first and the update-mode open happens in
            // onEdlibDisconnect; otherwise the open happens right away.
            if (hasConnectedSppAndIsOnline()) {
                closeEdlibMode();
                Log.d(TAG, "FW Update. Waiting for disconnect notification!");
            } else {
                openFirmwareUpdateAsync(firmwareUpdateDevice);
            }
        }

        /**
         * The failure is reported to the update listener only; the scenario stays current.
         */
        @Override
        public void onEdlibConnectFailed() {
            if (fwUpdateListener != null) {
                fwUpdateListener.firmwareUpdateConnectionFailed();
            }
        }

        private void openFirmwareUpdateAsync(final BluetoothDevice bluetoothDevice) {
            Log.d(TAG, "Async firmware update online open!");
            int openStatus = openFirmwareUpdate(bluetoothDevice);
                // Only codes 0 and 1 count as accepted; anything else, including the -1 from
                // openFirmwareUpdate's state guard, reports a connection failure.
                switch (openStatus) {
                    case (0):
                    case (1):
                        break;
                    default:
                        if (fwUpdateListener != null) {
                            fwUpdateListener.firmwareUpdateConnectionFailed();
                        }
                }
        }

        private int openFirmwareUpdate(final BluetoothDevice bluetoothDevice) {
            int returnStatus = -1;
            // Mode argument 2 is used only in DISCONNECTED or CONNECTED; any other state returns
            // -1 without opening.
            if (state == AmplifiDeviceManagerState.DISCONNECTED ||
                    state == AmplifiDeviceManagerState.CONNECTED) {
                returnStatus = openWithDeviceInMode(bluetoothDevice, 2, 0);
            } else {
                Log.d(TAG, "Cannot open firmware update. Improper state!");
            }
            return returnStatus;
        }

        /**
         * scenarioFinish runs first, so another queued scenario may already have started before
         * force-update state is cleared and the optional disconnect is queued.
         */
        public void finishFirmwareUpdate() {
            scenarioFinish();
            if (forceUpdateLine6Device != null) {
                cleanForceUpdateState();
            }

            if (hasConnectedSppAndIsOnline()) {
                // If the device is still online after the update, a disconnect is queued to close
                // that session.
                postScenario(new OnlineDisconnectScenario());
            } else {
                Log.d(TAG, "Already disconnected!");
            }
        }
    }

    // MARK: - AMPLIFI MANAGER
    // MARK: - Status methods

    void changeState(AmplifiDeviceManagerState state) {
        Log.d(TAG, "Device state changed: " + state.toString());
        // Only the write is inside the monitor; the listener is called after the monitor is
        // released.
        synchronized (stateChangeLock) {
            this.state = state;
        }

        if (statusChangeListener != null) {
            statusChangeListener.stateChange(this.state);
        }
    }

    public boolean hasConnectedSppAndIsOnline() {
        // Both conditions are needed: state CONNECTED and a live SPP connection.
        return state == AmplifiDeviceManager.AmplifiDeviceManagerState.CONNECTED && hasConnectedSPP();
    }

    public boolean isConnecting() {
        return state == AmplifiDeviceManagerState.CONNECTING;
    }

    // MARK: - Open/Close methods

    public void startOffline(final int deviceProductId, final int offLineFwVersion) {
            // Admitted only while state is null, so it works only as the first scenario; later
            // calls are dropped when dequeued.
            postScenario(new OfflineConnectScenario(deviceProductId,offLineFwVersion));
    }

    /**
     * When a session is online, posts a disconnect followed by a connect; otherwise posts just a
     * connect. Nothing is posted if the chosen device is already the connected SPP device.
     */
    public void userHasChosenLine6Device(final Line6Device line6Device) {
        if (hasConnectedSppAndIsOnline()) {
            // Switching connected device
            switchOnlineDeviceAsync(line6Device.getDevice());
        } else {
            openOnlineAsync(line6Device.getDevice());
        }
    }

    public void line6BluetoothDeviceSystemConnected(final BluetoothDevice bluetoothDeviceChanged) {
        Log.d(TAG, "line6BluetoothDeviceSystemConnected: " + bluetoothDeviceChanged.getAddress());
        // Simple routing always follows the newly connected device and replaces any online one;
        // advanced routing connects only when nothing is online or connecting.
        if (AccountManager.getUserAdvancedRouting(this.context) == false) {
            Log.d(TAG, "Simple routing");
            if (hasConnectedSppAndIsOnline()) {
                // Switching connected device
                Log.d(TAG, "Has something connected! But still changing to new device!");
                switchOnlineDeviceAsync(bluetoothDeviceChanged);
            } else {
                openOnlineAsync(bluetoothDeviceChanged);
            }
        } else {
            Log.d(TAG, "Advanced routing");
            if (!hasConnectedSppAndIsOnline() && !isConnecting()) {
                openOnlineAsync(bluetoothDeviceChanged);
            } else {
                Log.d(TAG, "Has something connected! Not changing device!");
            }
        }
    }

    public void line6BluetoothDeviceSystemDisconnected(final BluetoothDevice bluetoothDeviceChanged) {
        // Under advanced routing, system disconnects are ignored here.
        if (AccountManager.getUserAdvancedRouting(context) == false) {
            if (isConnectedSPP(bluetoothDeviceChanged)) {
                closeCurrentSPPAsync();
            }
        }
    }

    protected void cleanForceUpdateState() {
        forceUpdateLine6Device = null;

        if (statusChangeListener != null) {
            statusChangeListener.cleanDeviceForceUpdateState();
        }

    }

    public void closeCurrentSPPAsync() {
        if (hasConnectedSppAndIsOnline()) {
            postScenario(new OnlineDisconnectScenario());
        }
    }

    private void openOnlineAsync(final BluetoothDevice bluetoothDevice) {
        if (isConnectedSPP(bluetoothDevice) == false) {
            Log.d(TAG, "Post online connect scenario!");
            postScenario(new OnlineConnectScenario(bluetoothDevice));
        }
    }

    private void switchOnlineDeviceAsync(BluetoothDevice bluetoothDevice) {
        // The two posts are queued in order. The disconnect may start at once; the connect waits
        // until the disconnect notification finishes it, then runs against state DISCONNECTED.
        if (isConnectedSPP(bluetoothDevice) == false) {
            Log.d(TAG, "Post Switch online device scenarios!");
            postScenario(new OnlineDisconnectScenario());
            postScenario(new OnlineConnectScenario(bluetoothDevice));
        }
    }

    // MARK: - FW Updater methods

    public void prepareForFirmwareUpdate(final byte[] firmwareUpdateImage, final BluetoothDevice firmwareUpdateDevice) {
        Log.d(TAG, "Prepare firmware update");
        postScenario(new FirmwareUpdateScenario(firmwareUpdateDevice, firmwareUpdateImage));
    }

    public void finishFirmwareUpdate() {
        Log.d(TAG, "Finish firmware update");
        // Does nothing when no scenario is current; throws if a scenario other than a firmware
        // update is current.
        if (currentScenario instanceof FirmwareUpdateScenario) {
            ((FirmwareUpdateScenario) currentScenario).finishFirmwareUpdate();
        } else if (currentScenario != null) {
            throw new IllegalStateException("Something is wrong. We aren't in proper state: " +
                    currentScenario.getClass().getSimpleName());
        }
    }

    public boolean isFirmwareUpdating() {
        return currentScenario instanceof FirmwareUpdateScenario;
    }

    // MARK: - EDLIB calls

    @Override
    final protected void edlibConnectNotification(Map.Entry<String, Object> entry) {
        // The entry value must be a Long; 0 means success, and any other value is handled as a
        // failed connect.
        Long connectionResponseObject = (Long) entry.getValue();
        int connectionResponse = connectionResponseObject.intValue();
        if (connectionResponse == 0) {
            Log.d(TAG, "Successful Edlib connect:)");
            onEdlibConnect();
        } else {
            Log.d(TAG, "Unsuccessful Edlib connect:(");
            onEdlibConnectFailed();
        }
    }

    @Override
    public void onEdlibConnect() {
        Log.d(TAG, "onEdlibConnect()");
        // A notification that arrives with no current scenario is logged and ignored.
        if (hasCurrentScenarioSet()) {
            Log.d(TAG, "Current scenario not null: " + currentScenario.getClass().getSimpleName());
            currentScenario.onEdlibConnect();
        } else {
            Log.d(TAG, "Current scenario is null1");
        }
    }

    @Override
    public void onEdlibConnectFailed() {
        Log.d(TAG, "onEdlibConnectFailed()");
        if (hasCurrentScenarioSet()) {
            currentScenario.onEdlibConnectFailed();
        }
    }

    @Override
    final protected void edlibDisconnectNotification() {
        onEdlibDisconnect();
    }

    @Override
    public void onEdlibDisconnect() {
        Log.d(TAG, "onEdlibDisconnect()");
        // A disconnect with no current scenario is treated as unexpected and queued as
        // OnlineUnexpectedDisconnect, which runs only if state is CONNECTED.
        if (hasCurrentScenarioSet()) {
            currentScenario.onEdlibDisconnect();
        } else {
            Log.d(TAG, "Unexpected disconnection. Disconnected from EDLIB! :(");
            // Unexpected disconnect
            postScenario(new OnlineUnexpectedDisconnect());
        }
    }

    public boolean isInitialized() {
        return offlineInitialized;
    }

    @Override
    protected void forceUpdateWillBeNeeded(ConnectedLine6Device connectedLine6Device) {
        // Read by the -9100 branch of openOnlineWithDevice; cleared when an OnlineConnectScenario
        // is built or a firmware update finishes.
        forceUpdateLine6Device = connectedLine6Device;
    }

    public boolean isInForceUpdateState() {
        return forceUpdateLine6Device != null;
    }

    public ConnectedLine6Device getForceUpdateLine6Device() {
        return forceUpdateLine6Device;
    }
}
