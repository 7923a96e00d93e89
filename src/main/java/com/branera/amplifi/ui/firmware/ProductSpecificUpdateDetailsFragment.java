/*
 * Sets the title image on the update details screen from the amp model name and re-subscribes the
 * completion handler so the base class handles it.
 */
package com.branera.amplifi.ui.firmware;

import com.branera.amplifi.R;
import com.branera.amplifi.ui.firmware.events.FirmwareUpdateCompletedEvent;
import com.squareup.otto.Subscribe;

public class ProductSpecificUpdateDetailsFragment extends UpdateDetailsFragment {

    @Override
    protected void setAmpTitleImage(String ampModel) {
        // Both sides are upper-cased, so the match ignores case: "firehawk_fx" selects the FX
        // image. A null name, or any name other than the two, leaves ampTitleImage untouched.
        if(ampModel != null && ampModel.toUpperCase().equals("Firehawk_FX".toUpperCase())) {
            ampTitleImage.setImageResource(R.drawable.am_ic_firehawk);
        } else if(ampModel != null && ampModel.toUpperCase().equals("Firehawk_1500".toUpperCase())) {
            ampTitleImage.setImageResource(R.drawable.am_ic_fh1500);
        }
    }

    @Override
    @Subscribe
    public void onFirmwareUpdateCompleted(FirmwareUpdateCompletedEvent firmwareUpdateCompletedEvent) {
        super.onFirmwareUpdateCompleted(firmwareUpdateCompletedEvent);
    }

}
