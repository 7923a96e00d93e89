/*
 * Shows the connectable devices for this product variant: it checks for outdated devices whenever
 * the screen resumes, picks a device picture from the device name, and passes bus events to the
 * base class.
 */
package com.branera.amplifi.ui.settings;

import android.widget.ImageView;

import com.branera.amplifi.R;
import com.branera.amplifi.device.events.AudioSinkConnectedEvent;
import com.branera.amplifi.device.events.DeviceStateChangeEvent;
import com.branera.amplifi.device.models.Line6Device;
import com.squareup.otto.Subscribe;

public class ProductSpecificDeviceSelectionFragment extends DeviceSelectionFragment {

    @Override
    public void onResume() {
        super.onResume();
        // The check runs after the base resume, on every return to the screen and not only the
        // first.
        deviceConnectionManager.checkForOutdatedDevices();
    }

    @Override
    protected void setDevicePicture(Line6Device device, ImageView devicePicture) {
        // The match is a case-insensitive substring test, and the first marker is checked before
        // the second. A name matching neither marker keeps whatever picture the view already has.
        if (device.getDeviceName().toUpperCase().contains("Firehawk_FX".toUpperCase())) {
            devicePicture.setImageResource(R.drawable.am_ic_firehawk);
        } else if (device.getDeviceName().toUpperCase().contains("Firehawk_1500".toUpperCase())) {
            devicePicture.setImageResource(R.drawable.am_ic_fh1500);
        }
    }

    @Override
    @Subscribe
    public void onAudioSinkStateChanged(AudioSinkConnectedEvent audioSinkConnectedEvent) {
        super.onAudioSinkStateChanged(audioSinkConnectedEvent);
    }

    @Override
    @Subscribe
    public void onDeviceStateChanged(DeviceStateChangeEvent stateChangeEvent) {
        super.onDeviceStateChanged(stateChangeEvent);
    }


}
