/*
 * Drives the amp firmware screen through two phases. On resume it registers itself and a separate
 * listener on the main-thread bus, then either shows a running update or asks DeviceUpdateManager
 * for the firmware list; the loaded event enables the start button when a newer version exists.
 * Starting sets updating and clears engaged; progress events fill the bar, and the completed event
 * stores a result bundle that openDetailsWhenEnded turns into the details screen once the engaged
 * event has also arrived. Failure events reset both flags so the user can retry, and device events
 * reload the list unless an update is running.
 */
package com.branera.amplifi.ui.firmware;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.branera.amplifi.R;
import com.branera.amplifi.cloud.firmware.FirmwareUpdatesListResponse;
import com.branera.amplifi.device.DeviceUpdateManager;
import com.branera.amplifi.device.EditorBuffer;
import com.branera.amplifi.device.events.DeviceStateChangeEvent;
import com.branera.amplifi.device.events.ForceUpdateDeviceEvent;
import com.branera.amplifi.device.events.NoNeedToForceUpdateDeviceEvent;
import com.branera.amplifi.device.models.ConnectedLine6Device;
import com.branera.amplifi.helpers.MainThreadBus;
import com.branera.amplifi.ui.base.AnalyticsRoboFragment;
import com.branera.amplifi.ui.drawer.DrawerActivityInterface;
import com.branera.amplifi.ui.firmware.events.FirmwareUpdateCompletedEvent;
import com.branera.amplifi.ui.firmware.events.FirmwareUpdateEngagedEvent;
import com.branera.amplifi.ui.firmware.events.FirmwareUpdateLoadingFailureEvent;
import com.branera.amplifi.ui.firmware.events.FirmwareUpdateProgressEvent;
import com.branera.amplifi.ui.firmware.events.FirmwareUpdatesLoadedEvent;
import com.google.inject.Inject;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * Amp flash screen: lists the newest firmware the cloud has for the amp, downloads it through the
 * DeviceUpdateManager and installs it through the firmware update scenario, showing the progress.
 * A failed download is shown here; when the update ends the update details show the result.
 */
public abstract class AmpFlashFragment extends AnalyticsRoboFragment {

    @Inject
    protected EditorBuffer editorBuffer;
    @Inject
    protected DeviceUpdateManager deviceUpdateManager;
    @Inject
    private MainThreadBus bus;

    /**
     * Protected so subclasses can set the model's picture in setAmpFlashImage.
     */
    protected ImageView ampFlashImage;
    private TextView statusText;
    private TextView releaseNotesText;
    private ProgressBar progressBar;
    private Button startButton;

    /**
     * The amp the list was loaded for. It stays null until loadUpdates runs, and the loaded
     * handler does nothing while it is null.
     */
    private ConnectedLine6Device device;
    /** Set once this screen started an update or found one running; the list is then left alone. */
    private boolean updating;
    /**
     * False from the start of an update this screen asked for until its FirmwareUpdateEngagedEvent.
     * The main screen opens a new amp flash screen on that event, which the download thread may
     * post after the update already ended; the details must open after it, or they are replaced.
     */
    private boolean engaged = true;
    /** How the update ended (details arguments), until the details are opened. */
    private Bundle result;

    /**
     * Start, progress and end of the update. A separate object, because Otto only finds the
     * handlers the registered object's own class declares, and subclasses re-declare just the
     * handlers below.
     */
    private final Object updateListener = new Object() {
        @Subscribe
        public void onFirmwareUpdateEngaged(FirmwareUpdateEngagedEvent event) {
            // The engaged and completed events may come in either order. Both handlers call
            // openDetailsWhenEnded, which acts only once both have arrived.
            engaged = true;
            openDetailsWhenEnded();
        }

        @Subscribe
        public void onFirmwareUpdateProgress(FirmwareUpdateProgressEvent event) {
            // Calling showUpdating here too means a screen opened mid-update switches to the
            // progress view on the first event.
            showUpdating();
            progressBar.setIndeterminate(false);
            progressBar.setProgress(event.getPercent());
        }

        @Subscribe
        public void onFirmwareUpdateCompleted(FirmwareUpdateCompletedEvent event) {
            // Held until engaged is true; a null result means no update has ended yet.
            result = UpdateDetailsFragment.arguments(event.isSuccess(), event.getModelName());
            openDetailsWhenEnded();
        }
    };

    /** The amp that must be updated (force update, bricked), else the connected (or offline) one. */
    static ConnectedLine6Device deviceToUpdate(EditorBuffer editorBuffer) {
        // The force-update state takes precedence over the connected amp.
        return editorBuffer.isInForceUpdateState()
                ? editorBuffer.getForceUpdateLine6Device() : editorBuffer.getConnectedLine6Device();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.amp_flash_fragment, container, false);
        ampFlashImage = (ImageView) view.findViewById(R.id.iv_amp_flash);
        statusText = (TextView) view.findViewById(R.id.tv_flash_status);
        releaseNotesText = (TextView) view.findViewById(R.id.tv_flash_notes);
        progressBar = (ProgressBar) view.findViewById(R.id.pb_flash);
        startButton = (Button) view.findViewById(R.id.btn_flash_start);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startUpdate();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(R.string.title_amp_flash);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both objects are registered only while the screen is resumed, and onPause unregisters
        // them in reverse order.
        bus.register(this);
        bus.register(updateListener);
        // The editor buffer's flag also catches an update started before this screen existed. This
        // screen then treats that update as its own and skips the list.
        if (updating || editorBuffer.isFirmwareUpdating()) {
            updating = true;
            setAmpFlashImage(deviceToUpdate(editorBuffer));
            showUpdating();
        } else {
            loadUpdates();
        }
    }

    @Override
    public void onPause() {
        bus.unregister(updateListener);
        bus.unregister(this);
        super.onPause();
    }

    @Override
    protected String getAnalyticsScreenName() {
        return "Amp Flash";
    }

    /** Sets ampFlashImage for the amp's model. */
    protected abstract void setAmpFlashImage(ConnectedLine6Device connectedLine6Device);

    /** Asks the cloud for the amp's firmware; only an amp reached over Bluetooth can be updated. */
    private void loadUpdates() {
        device = deviceToUpdate(editorBuffer);
        setAmpFlashImage(device);
        startButton.setEnabled(false);
        progressBar.setVisibility(View.GONE);
        releaseNotesText.setText("");
        // Without a Bluetooth device the button stays disabled and no request is made.
        if (device.getBluetoothDevice() == null) {
            statusText.setText(R.string.amp_flash_no_amp);
            return;
        }
        statusText.setText(R.string.amp_flash_loading);
        // The answer arrives as a FirmwareUpdatesLoadedEvent or as a
        // FirmwareUpdateLoadingFailureEvent.
        deviceUpdateManager.loadFirmwareUpdates(device);
    }

    private void startUpdate() {
        // updating stops list reloads, and engaged = false holds back the details until the
        // engaged event.
        updating = true;
        engaged = false;
        startButton.setEnabled(false);
        showUpdating();
        // The bar stays indeterminate until the first progress event brings a percentage.
        progressBar.setIndeterminate(true);
        deviceUpdateManager.startUpdate();
    }

    private void openDetailsWhenEnded() {
        if (engaged && result != null) {
            UpdateDetailsFragment details = new ProductSpecificUpdateDetailsFragment();
            details.setArguments(result);
            // The result is cleared before switching, so a later event cannot open the details a
            // second time.
            result = null;
            ((DrawerActivityInterface) getActivity()).changeFragment(details, false);
        }
    }

    private void showUpdating() {
        startButton.setEnabled(false);
        statusText.setText(R.string.amp_flash_in_progress);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * The list arrived: offers the newest firmware when it is newer than the amp's. Subclasses
     * re-declare this with @Subscribe.
     */
    public void onFirmwareUpdatesLoaded(FirmwareUpdatesLoadedEvent firmwareUpdatesLoadedEvent) {
        // Ignored during an update and before loadUpdates has picked an amp.
        if (updating || device == null) {
            return;
        }
        FirmwareUpdatesListResponse.FirmwareUpdate newest =
                deviceUpdateManager.getFirmwareUpdates().getNewestAbove(device.getFirmwareVersion());
        if (newest != null) {
            statusText.setText(getString(R.string.amp_flash_ready, newest.getVersionName()));
            releaseNotesText.setText(newest.getReleaseNotes());
            startButton.setEnabled(true);
        } else {
            statusText.setText(R.string.amp_flash_no_update);
        }
    }

    /**
     * The list or the image could not be downloaded. Subclasses re-declare this with @Subscribe.
     */
    public void onFirmwareUpdateLoadingFailure(FirmwareUpdateLoadingFailureEvent firmwareUpdateLoadingFailureEvent) {
        // While updating, the image download failed; the loaded list stays and can be tried again.
        int message = updating ? R.string.amp_flash_download_failed : R.string.amp_flash_loading_failed;
        // The button is re-enabled only after a download failure during an update; after a list
        // failure it stays off.
        startButton.setEnabled(updating);
        updating = false;
        // engaged is reset so that a later result is not held back waiting for an engaged event.
        engaged = true;
        progressBar.setVisibility(View.GONE);
        statusText.setText(message);
        // The same message also appears as an alert crouton over the activity.
        Crouton.makeText(getActivity(), message, Style.ALERT).show();
    }

    /** Subclasses re-declare this with @Subscribe. */
    public void onDeviceStateChange(DeviceStateChangeEvent deviceStateChangeEvent) {
        reloadUnlessUpdating();
    }

    /** Subclasses re-declare this with @Subscribe. */
    public void onForceUpdateDevice(ForceUpdateDeviceEvent forceUpdateDeviceEvent) {
        reloadUnlessUpdating();
    }

    /** Subclasses re-declare this with @Subscribe. */
    public void onNotNeededToForceUpdateDevice(NoNeedToForceUpdateDeviceEvent noNeedToForceUpdateDeviceEvent) {
        reloadUnlessUpdating();
    }

    /** Another amp may be the one to update now. */
    private void reloadUnlessUpdating() {
        // While an update runs, the device and list are left as they are.
        if (!updating) {
            loadUpdates();
        }
    }
}
