/*
 * Shows the connected amp's name, its tap-tempo LED setting and a firmware update mark, and links
 * to support and to device selection. showDeviceState runs on every resume and on every device
 * state event. While online it names the amp, asks the subclass to read the LED setting and starts
 * a firmware check; while offline it disables the check box and hides the mark. The mark becomes
 * visible only when a FirmwareUpdateAvailableEvent arrives. The check box writes to the amp
 * through tapTempoAction, except while TapTempoLEDAsyncTask is showing the value read from the
 * amp.
 */
package com.branera.amplifi.ui.settings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.inject.Inject;
import com.branera.amplifi.R;
import com.branera.amplifi.device.DeviceUpdateManager;
import com.branera.amplifi.device.EditorBuffer;
import com.branera.amplifi.device.events.DeviceStateChangeEvent;
import com.branera.amplifi.helpers.MainThreadBus;
import com.branera.amplifi.ui.base.AnalyticsRoboFragment;
import com.branera.amplifi.ui.drawer.DrawerActivityInterface;
import com.branera.amplifi.ui.firmware.FirmwareUpdateDialogFragment;
import com.branera.amplifi.ui.firmware.events.FirmwareUpdateAvailableEvent;

/**
 * The amp's screen: which amp is connected, its tap-tempo LED setting, a mark when a firmware
 * update is available, the support link and the way to device selection.
 */
public abstract class SettingsFragment extends AnalyticsRoboFragment {

    @Inject
    protected EditorBuffer editorBuffer;

    @Inject
    protected MainThreadBus bus;

    @Inject
    protected DeviceUpdateManager deviceUpdateManager;

    private TextView deviceName;
    private TextView firmwareUpdateMark;
    private CheckBox tapTempoLED;

    /**
     * Set while the LED state read from the amp is put into the check box, so that it is not
     * written back.
     */
    private boolean showingTapTempoLEDState;

    /**
     * Writes the tap-tempo LED setting to the amp.
     */
    protected abstract void tapTempoAction(boolean isChecked);

    protected abstract void openSupportView();

    /**
     * Reads the tap-tempo LED setting from the amp into the check box.
     */
    protected abstract void refreshTapTempoLEDState();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_fragment, container, false);
        deviceName = (TextView) view.findViewById(R.id.tv_device_name);
        firmwareUpdateMark = (TextView) view.findViewById(R.id.tv_firmware_update);
        tapTempoLED = (CheckBox) view.findViewById(R.id.cb_tap_tempo_led);

        tapTempoLED.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // setChecked from TapTempoLEDAsyncTask also fires this listener; the flag keeps
                // that display from being written back to the amp.
                if (!showingTapTempoLEDState) {
                    tapTempoAction(isChecked);
                }
            }
        });
        view.findViewById(R.id.btn_support).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSupportView();
            }
        });
        view.findViewById(R.id.btn_select_device).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DrawerActivityInterface) getActivity()).changeFragment(new ProductSpecificDeviceSelectionFragment(), true);
            }
        });
        firmwareUpdateMark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirmwareUpdateDialogFragment.showOnce(getFragmentManager());
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.title_hardware);
        // Registered only while resumed; showDeviceState then catches up with any change missed
        // while paused.
        bus.register(this);
        showDeviceState();
    }

    @Override
    public void onPause() {
        bus.unregister(this);
        super.onPause();
    }

    @Override
    protected String getAnalyticsScreenName() {
        return "Settings";
    }

    public void onDeviceStateChanged(DeviceStateChangeEvent stateChangeEvent) {
        showDeviceState();
    }

    public void onFirmwareUpdateAvailable(FirmwareUpdateAvailableEvent firmwareUpdateAvailableEvent) {
        // Only showDeviceState hides the mark again, when the amp goes offline.
        firmwareUpdateMark.setVisibility(View.VISIBLE);
    }

    private void showDeviceState() {
        // Online needs both an online SPP connection and a known device; if either is missing,
        // there is no amp.
        boolean online = editorBuffer.hasConnectedSppAndIsOnline() && editorBuffer.getConnectedLine6Device() != null;
        // The LED check box can be changed only while an amp is online.
        tapTempoLED.setEnabled(online);
        if (online) {
            deviceName.setText(editorBuffer.getConnectedLine6Device().getOfficialModelName());
            refreshTapTempoLEDState();
            // Runs on every state refresh, so while the amp is online a check starts again on each
            // resume.
            deviceUpdateManager.loadFirmwareUpdates(editorBuffer.getConnectedLine6Device());
        } else {
            deviceName.setText(R.string.settings_no_amp);
            firmwareUpdateMark.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the tap-tempo LED setting off the UI thread and shows it.
     */
    protected class TapTempoLEDAsyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return editorBuffer.getTapTempoLED();
        }

        @Override
        protected void onPostExecute(Boolean ledOn) {
            // A null value leaves the check box unchanged, and nothing is touched once the
            // fragment is detached.
            if (isAdded() && ledOn != null) {
                // Set around setChecked so that the listener, which runs during that call, skips
                // tapTempoAction.
                showingTapTempoLEDState = true;
                tapTempoLED.setChecked(ledOn);
                showingTapTempoLEDState = false;
            }
        }
    }
}
