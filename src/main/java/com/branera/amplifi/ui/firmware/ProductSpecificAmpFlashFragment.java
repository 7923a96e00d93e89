/*
 * Shows a Firehawk-specific amp image on the firmware flash screen, picking one drawable for the
 * FX model and another for the 1500. Every event handler is declared again with @Subscribe so the
 * event bus registers it on this class, while the flash logic stays in AmpFlashFragment.
 */
package com.branera.amplifi.ui.firmware;

import com.branera.amplifi.R;
import com.branera.amplifi.device.events.DeviceStateChangeEvent;
import com.branera.amplifi.device.events.ForceUpdateDeviceEvent;
import com.branera.amplifi.device.events.NoNeedToForceUpdateDeviceEvent;
import com.branera.amplifi.device.models.ConnectedLine6Device;
import com.branera.amplifi.ui.firmware.events.FirmwareUpdateLoadingFailureEvent;
import com.branera.amplifi.ui.firmware.events.FirmwareUpdatesLoadedEvent;
import com.squareup.otto.Subscribe;

public class ProductSpecificAmpFlashFragment
		extends AmpFlashFragment {
	@Override
	protected void setAmpFlashImage(ConnectedLine6Device connectedLine6Device) {
		// Models other than the two cases match no branch, so ampFlashImage keeps whatever image
		// it already had.
		switch (connectedLine6Device.getModel()) {
			case FIREHAWK_FX:
				ampFlashImage.setImageResource(R.drawable.am_ic_firehawk);
				break;
			case FIREHAWK_1500:
				ampFlashImage.setImageResource(R.drawable.am_ic_fh1500);
				break;
		}
	}

	/**
	 * Like the handlers below, this only adds the subscription and then defers to the superclass.
	 */
	@Override
	@Subscribe
	public void onFirmwareUpdatesLoaded(FirmwareUpdatesLoadedEvent firmwareUpdatesLoadedEvent) {
		super.onFirmwareUpdatesLoaded(firmwareUpdatesLoadedEvent);
	}

	@Override
	@Subscribe
	public void onFirmwareUpdateLoadingFailure(FirmwareUpdateLoadingFailureEvent firmwareUpdateLoadingFailureEvent) {
		super.onFirmwareUpdateLoadingFailure(firmwareUpdateLoadingFailureEvent);
	}

	@Override
	@Subscribe
	public void onDeviceStateChange(DeviceStateChangeEvent deviceStateChangeEvent) {
		super.onDeviceStateChange(deviceStateChangeEvent);
	}

	@Override
	@Subscribe
	public void onForceUpdateDevice(ForceUpdateDeviceEvent forceUpdateDeviceEvent) {
		super.onForceUpdateDevice(forceUpdateDeviceEvent);
	}

	@Override
	@Subscribe
	public void onNotNeededToForceUpdateDevice(NoNeedToForceUpdateDeviceEvent noNeedToForceUpdateDeviceEvent) {
		super.onNotNeededToForceUpdateDevice(noNeedToForceUpdateDeviceEvent);
	}
}
