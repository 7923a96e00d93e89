/*
 * Network work runs one task at a time on a private HandlerThread, while the
 * FirmwareUpdateListener callbacks are relayed directly on whatever thread calls them. A
 * successful loadFirmwareUpdates must come before startUpdate, because startUpdate reads the
 * device and the list that the load stored. The firmware scenario then reports progress and the
 * end of the update, and endUpdate closes a link that was opened only for the update. The worker
 * thread and the callback thread share state through two volatile fields.
 */
package com.branera.amplifi.device;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.branera.amplifi.cloud.firmware.FirmwareUpdatesListResponse;
import com.branera.amplifi.cloud.network.CloudApiManager;
import com.branera.amplifi.credentials.AccountManager;
import com.branera.amplifi.credentials.UserData;
import com.branera.amplifi.device.interfaces.FirmwareUpdateListener;
import com.branera.amplifi.device.models.ConnectedLine6Device;
import com.branera.amplifi.helpers.MainThreadBus;
import com.branera.amplifi.ui.firmware.events.FirmwareUpdateAvailableEvent;
import com.branera.amplifi.ui.firmware.events.FirmwareUpdateCompletedEvent;
import com.branera.amplifi.ui.firmware.events.FirmwareUpdateEngagedEvent;
import com.branera.amplifi.ui.firmware.events.FirmwareUpdateLoadingFailureEvent;
import com.branera.amplifi.ui.firmware.events.FirmwareUpdateProgressEvent;
import com.branera.amplifi.ui.firmware.events.FirmwareUpdatesLoadedEvent;
import com.branera.amplifi.device.events.UpdateDialogEvent;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Locale;

/**
 * The data side of firmware updates: the list of updates the cloud offers for an amp, the image
 * download, and the update itself through the EditorBuffer's firmware scenario. Everything is
 * reported on the bus.
 */
@Singleton
public class DeviceUpdateManager implements FirmwareUpdateListener {

    private static final String TAG = DeviceUpdateManager.class.getSimpleName();

    private final Context context;
    /**
     * A Provider, so the EditorBuffer is fetched each time it is needed rather than when this
     * singleton is built.
     */
    private final Provider<EditorBuffer> editorBuffer;
    private final MainThreadBus bus;
    /** Cloud calls and downloads run here. */
    private final Handler worker;

    /**
     * Written on the worker thread and read by endUpdate on the callback thread; volatile makes
     * the latest write visible there.
     */
    private volatile ConnectedLine6Device device;
    /**
     * Replaced only after a successful load, so a failed load keeps the previous list.
     */
    private volatile FirmwareUpdatesListResponse firmwareUpdates;

    @Inject
    public DeviceUpdateManager(Context context, Provider<EditorBuffer> editorBuffer, MainThreadBus bus) {
        this.context = context;
        this.editorBuffer = editorBuffer;
        this.bus = bus;
        // Started once for the singleton's lifetime; posted runnables run in post order, so a
        // startUpdate queued after a load sees that load's result.
        HandlerThread thread = new HandlerThread("DeviceUpdates");
        thread.start();
        worker = new Handler(thread.getLooper());
    }

    /**
     * Asks the cloud which firmware exists for the amp; posts FirmwareUpdatesLoadedEvent (and
     * FirmwareUpdateAvailableEvent when one is newer than the amp's) or FirmwareUpdateLoadingFailureEvent.
     */
    public void loadFirmwareUpdates(final ConnectedLine6Device connectedLine6Device) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                try {
                    UserData user = AccountManager.getUserData(context);
                    FirmwareUpdatesListResponse updates = new CloudApiManager(context).getFWUpdatesForProduct(
                            user.getToken(), connectedLine6Device.getMidiId(), Locale.getDefault().getLanguage());
                    // Both fields are set only after the cloud call returned; startUpdate runs on
                    // this same thread, so it sees them as a pair.
                    device = connectedLine6Device;
                    firmwareUpdates = updates;
                    bus.post(new FirmwareUpdatesLoadedEvent());
                    bus.post(new UpdateDialogEvent());
                    // A null answer means no listed firmware is above the amp's version; then only
                    // the two loaded events are posted.
                    if (updates.getNewestAbove(connectedLine6Device.getFirmwareVersion()) != null) {
                        bus.post(new FirmwareUpdateAvailableEvent());
                    }
                } catch (RuntimeException e) {
                    // Only unchecked exceptions are caught here, so a failure while reading user
                    // data, calling the cloud or comparing versions ends in the failure event.
                    Log.e(TAG, "Firmware list not loaded", e);
                    bus.post(new FirmwareUpdateLoadingFailureEvent());
                }
            }
        });
    }

    /** The list last loaded, or null. */
    public FirmwareUpdatesListResponse getFirmwareUpdates() {
        return firmwareUpdates;
    }

    /**
     * Downloads the newest image of the loaded list and hands it to the firmware scenario; posts
     * FirmwareUpdateEngagedEvent, then progress and FirmwareUpdateCompletedEvent.
     */
    public void startUpdate() {
        worker.post(new Runnable() {
            @Override
            public void run() {
                FirmwareUpdatesListResponse.FirmwareUpdate newest = firmwareUpdates.getNewest();
                byte[] image;
                try {
                    Response response = new OkHttpClient().newCall(
                            new Request.Builder().url(newest.getImageUrl()).build()).execute();
                    // A non-2xx answer is turned into an IOException, so it takes the same failure
                    // path as a network error.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // The whole image is read into memory before it is handed on.
                    image = response.body().bytes();
                } catch (IOException e) {
                    Log.e(TAG, "Firmware image not loaded", e);
                    bus.post(new FirmwareUpdateLoadingFailureEvent());
                    return;
                }
                // Reached only when the download succeeded; the image goes to the Bluetooth device
                // stored by the last load.
                editorBuffer.get().prepareForFirmwareUpdate(image, device.getBluetoothDevice());
                bus.post(new FirmwareUpdateEngagedEvent());
            }
        });
    }

    @Override
    public void firmwareUpdateProgress(int percent) {
        // Relayed as received, one event per call.
        bus.post(new FirmwareUpdateProgressEvent(percent));
    }

    @Override
    public void firmwareUpdateFinished(boolean success) {
        endUpdate(success);
    }

    @Override
    public void firmwareUpdateConnectionFailed() {
        // A failed connection ends the update as unsuccessful, through the same teardown as a
        // finished update.
        endUpdate(false);
    }

    /**
     * Ends the firmware scenario. An amp that was online is then disconnected by the scenario;
     * otherwise its link (opened for the update only) is dropped as the amp restarts.
     */
    private void endUpdate(boolean success) {
        EditorBuffer buffer = editorBuffer.get();
        // Taken before finishFirmwareUpdate, so the test below uses the connection state from
        // before the scenario ends.
        boolean wasOnline = buffer.hasConnectedSppAndIsOnline();
        buffer.finishFirmwareUpdate();
        // Example: an amp that was offline but still has an open SPP link gets its threads stopped
        // and then its socket closed; an amp that was online is left to the scenario.
        if (!wasOnline && buffer.hasConnectedSPP()) {
            buffer.stopSppThreads();
            buffer.closeSppSocket();
        }
        // Carries the enum name of the model, for example OTHER for an unknown product id,
        // together with the result.
        bus.post(new FirmwareUpdateCompletedEvent(success, device.getModel().name()));
    }
}
