/*
 * Adds variant behaviour to the settings screen. The tap-tempo switch is sent to the editor buffer
 * asynchronously, the support page opens in an external viewer, and the LED state is re-read by a
 * background task.
 */
package com.branera.amplifi.ui.settings;

import android.content.Intent;
import android.net.Uri;

import com.branera.amplifi.device.events.DeviceStateChangeEvent;
import com.branera.amplifi.ui.firmware.events.FirmwareUpdateAvailableEvent;
import com.squareup.otto.Subscribe;

public class ProductSpecificSettingsFragment extends SettingsFragment {

    private static final String SUPPORT_LINK = "http://support.example/dispatch/index.html?appid=APP_ID&page=support";

    @Override
    protected void tapTempoAction(boolean isChecked) {
        editorBuffer.setTapTempoLEDAsync(isChecked);
    }

    @Override
    protected void openSupportView() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(SUPPORT_LINK));
        // resolveActivity returns null when no installed app can handle the ACTION_VIEW intent.
        // Skipping startActivity in that case avoids an ActivityNotFoundException, so the tap does
        // nothing.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    @Override
    protected void refreshTapTempoLEDState() {
        // A new task is created on each refresh because an AsyncTask instance can be executed only
        // once.
        new TapTempoLEDAsyncTask().execute();
    }

    @Override
    @Subscribe
    public void onDeviceStateChanged(DeviceStateChangeEvent stateChangeEvent) {
        super.onDeviceStateChanged(stateChangeEvent);
    }

    @Override
    @Subscribe
    public void onFirmwareUpdateAvailable(FirmwareUpdateAvailableEvent firmwareUpdateAvailableEvent) {
        super.onFirmwareUpdateAvailable(firmwareUpdateAvailableEvent);
    }

}
