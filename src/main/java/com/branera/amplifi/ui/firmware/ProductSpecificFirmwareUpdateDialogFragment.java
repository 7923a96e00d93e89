/*
 * Picks the device picture in the firmware update dialog for the two Firehawk models. It
 * re-declares the dialog event handler with @Subscribe so the bus registers it on this class, and
 * the superclass does the work.
 */
package com.branera.amplifi.ui.firmware;

import com.branera.amplifi.R;
import com.branera.amplifi.device.events.UpdateDialogEvent;
import com.branera.amplifi.device.models.ConnectedLine6Device;
import com.squareup.otto.Subscribe;

public class ProductSpecificFirmwareUpdateDialogFragment
		extends FirmwareUpdateDialogFragment {
	@Override
	protected void setDeviceImageView(ConnectedLine6Device.Model connectedLine6DeviceModel) {
		// Any other model matches no case and leaves deviceImageView unchanged.
		switch (connectedLine6DeviceModel) {
			case FIREHAWK_FX:
				deviceImageView.setImageResource(R.drawable.img_amp_firehawk);
				break;
			case FIREHAWK_1500:
				deviceImageView.setImageResource(R.drawable.img_amp_fh1500);
				break;
		}
	}

	@Override
	@Subscribe
	public void onUpdateDialogEvent(UpdateDialogEvent updateDialogEvent) {
		super.onUpdateDialogEvent(updateDialogEvent);
	}
}
