/*
 * Navigation drawer that uses the product adapter and keeps the HARDWARE row in step with the
 * device. setHardwareItem puts that row in one of three states: Buy Now, the cached model icon and
 * name, or a generic disconnected entry. refreshDeviceInfo fills the cache from the connected
 * device and redraws the list. One bus handler sets the row directly during a forced update, and
 * another rebuilds it through refreshDeviceInfo. Clicking the HARDWARE row opens a shop page only
 * while the row is in its Buy Now form.
 */
package com.branera.amplifi.ui.drawer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.branera.amplifi.R;
import com.branera.amplifi.credentials.AccountManager;
import com.branera.amplifi.device.events.DeviceStateChangeEvent;
import com.branera.amplifi.device.events.ForceUpdateDeviceEvent;
import com.branera.amplifi.device.events.NoNeedToForceUpdateDeviceEvent;
import com.branera.amplifi.device.models.ConnectedLine6Device;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class ProductSpecificNavigationDrawerFragment extends NavigationDrawerFragment {

    private final String BUY_NOW_URI = "http://shop.example/dispatch/index.html?appid=YOUR_APP_ID&page=purchase";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set product specific drawer adapter.
        adapter = new ProductSpecificDrawerAdapter(getActivity());

        // If not rotating.
        if (savedInstanceState == null) {
            // Set Hardware item.
            setHardwareItem(true);
        }
    }

    @Override
    protected void setListViewOnClickListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The type check separates the Buy Now form (SIMPLE) from the device form (SUB).
                // The device form falls through to normal item selection like every other row.
                if (position == DrawerItems.HARDWARE.ordinal() &&
                        ((DrawerItems) adapter.getItem(position)).getType() == ItemType.SIMPLE) {
                    Intent buyNowIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(BUY_NOW_URI));

                    // resolveActivity returns null when no installed app can handle the URL, so
                    // the alert is shown instead of starting an activity that would throw.
                    if (buyNowIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(buyNowIntent);
                    }
                    else {
                        Crouton.makeText(getActivity(), R.string.buy_now_error, Style.ALERT).show();
                    }

                }
                else {
                    selectItem(DrawerItems.values()[position]);
                }
            }
        });
    }

    /**
     * With setItemOnStart true the online branch is never taken, so the cached model fields are
     * read only when refreshDeviceInfo calls this with false.
     */
    protected void setHardwareItem(boolean setItemOnStart) {
        // If there is no last device and no connection in progress, show "Buy Now" icon and label.
        if (!AccountManager.hasLastDevice(getActivity()) && !editorBuffer.isConnecting()) {
            DrawerItems.HARDWARE.setType(ItemType.SIMPLE);
            DrawerItems.HARDWARE.setIconResource(R.drawable.icon_fx75_white);
            DrawerItems.HARDWARE.setLabel(getString(R.string.buy_now));
        }
        else {
            DrawerItems.HARDWARE.setType(ItemType.SUB);

            // Check if the app is connected to a device that is online.
            if (editorBuffer.hasConnectedSppAndIsOnline() && !setItemOnStart) {
                DrawerItems.HARDWARE.setIconResource(modelIconResource);
                DrawerItems.HARDWARE.setLabel(mOfficialModelName);
            }
            else {
                // As a default use the disconnected icon.
                DrawerItems.HARDWARE.setIconResource(R.drawable.icon_fh_off);
                DrawerItems.HARDWARE.setLabel(getString(R.string.title_hardware));
            }
        }
    }

    @Override
    protected void refreshDeviceInfo() {
        int modelIconId = R.drawable.icon_fh_off;
        String officialModelName;
        // Expects a connected device, since getConnectedLine6Device() is dereferenced without a
        // null check.
        ConnectedLine6Device.Model model = editorBuffer.getConnectedLine6Device().getModel();
        officialModelName = editorBuffer.getConnectedLine6Device().getOfficialModelName();

        switch (model) {
            case FIREHAWK_FX:
                modelIconId = R.drawable.icon_fh_white;
                break;
            case FIREHAWK_1500:
                modelIconId = R.drawable.icon_fh1500_white;
                break;
            // Unrecognised models keep the off icon and show the generic hardware title. For
            // example, FIREHAWK_1500 yields icon_fh1500_white with the device's own official name.
            default:
                officialModelName = getString(R.string.title_hardware);
                break;
        }

        mOfficialModelName = officialModelName;
        modelIconResource = modelIconId;

        // The cache is written before this call so the online branch reads the new values.
        // Reassigning items and notifying then redraws the rows from the updated enum.
        setHardwareItem(false);
        adapter.items = DrawerItems.values();
        adapter.notifyDataSetChanged();
    }

    @Override
    @Subscribe
    public void onDeviceStateChanged(DeviceStateChangeEvent stateChangeEvent) {
        super.onDeviceStateChanged(stateChangeEvent);
    }

    /**
     * Uses the buffer's force-update device rather than the connected one, and labels the row with
     * that device's name while it waits for an update.
     */
    @Subscribe
    public void onForceUpdateDevice(ForceUpdateDeviceEvent forceUpdateDeviceEvent) {
        // Extract the name of the device to be updated here.
        ConnectedLine6Device forceUpdateLine6Device = editorBuffer.getForceUpdateLine6Device();
        if (forceUpdateLine6Device != null) {
            DrawerItems.HARDWARE.setType(ItemType.SUB);
            // A model other than the two listed leaves -1, which is then stored as the row icon.
            int modelIconId = -1;
            ConnectedLine6Device.Model model = forceUpdateLine6Device.getModel();

            switch (model) {
                case FIREHAWK_FX:
                    modelIconId = R.drawable.icon_fh_off;
                    break;
                case FIREHAWK_1500:
                    modelIconId = R.drawable.icon_fh1500_white;
                    break;
            }

            DrawerItems.HARDWARE.setIconResource(modelIconId);
            DrawerItems.HARDWARE.setLabel(forceUpdateLine6Device.getOfficialModelName());
        }
    }

    @Subscribe
    public void onNotNeededToForceUpdateDevice(NoNeedToForceUpdateDeviceEvent noNeedToForceUpdateDeviceEvent) {
        // Once no forced update is needed, the row is rebuilt from the connected device through
        // the normal refresh path.
        refreshDeviceInfo();
    }
}
