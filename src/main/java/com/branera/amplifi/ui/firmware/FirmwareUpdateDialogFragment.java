/*
 * Builds the firmware update prompt: onCreateDialog inflates the layout, picks the amp to update
 * from the editor buffer, lets the subclass set its picture and shows a message without a version
 * number, worded as required or offered by the force-update state. While resumed, the fragment is
 * on the main-thread bus and asks the update manager to load the update list for that amp. When an
 * UpdateDialogEvent arrives, the message is replaced by one naming the newest version above the
 * amp's current firmware. The device field set in onCreateDialog is read by onResume and the event
 * handler, so both rely on the dialog having been created first.
 */
package com.branera.amplifi.ui.firmware;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.branera.amplifi.R;
import com.branera.amplifi.cloud.firmware.FirmwareUpdatesListResponse;
import com.branera.amplifi.device.DeviceUpdateManager;
import com.branera.amplifi.device.EditorBuffer;
import com.branera.amplifi.device.events.UpdateDialogEvent;
import com.branera.amplifi.device.models.ConnectedLine6Device;
import com.branera.amplifi.helpers.MainThreadBus;
import com.branera.amplifi.ui.drawer.DrawerActivityInterface;
import com.google.inject.Inject;

import roboguice.fragment.RoboDialogFragment;

/**
 * Offers a firmware update for the amp that must be updated (force update, bricked) or else the
 * connected one, with the amp's picture and the newest version the cloud has for it. Accepting
 * opens the amp flash screen.
 */
public abstract class FirmwareUpdateDialogFragment extends RoboDialogFragment {

    /**
     * Fragment tag used both to show the dialog and to look it up, so a second showOnce call finds
     * the first dialog and adds nothing.
     */
    private static final String TAG = "FirmwareUpdateDialog";

    @Inject
    protected EditorBuffer editorBuffer;
    @Inject
    protected DeviceUpdateManager deviceUpdateManager;
    @Inject
    private MainThreadBus bus;

    protected ImageView deviceImageView;
    private TextView messageView;
    private ConnectedLine6Device device;

    /**
     * Shows the product's update dialog unless one is shown already.
     */
    public static void showOnce(FragmentManager fragmentManager) {
        // The lookup by tag finds a dialog already added to this manager; without the check,
        // repeated triggers would stack several dialogs.
        if (fragmentManager.findFragmentByTag(TAG) == null) {
            new ProductSpecificFirmwareUpdateDialogFragment().show(fragmentManager, TAG);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.firmware_update_dialog, null);
        deviceImageView = (ImageView) view.findViewById(R.id.iv_update_device);
        messageView = (TextView) view.findViewById(R.id.tv_update_message);

        // Chosen once per dialog creation; the same device is used for the picture, for loading
        // updates and for comparing versions.
        device = AmpFlashFragment.deviceToUpdate(editorBuffer);
        setDeviceImageView(device.getModel());
        // This text has no version number and stays until an update list with a newer entry
        // arrives.
        messageView.setText(editorBuffer.isInForceUpdateState()
                ? R.string.firmware_update_required : R.string.firmware_update_message);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.firmware_update_title)
                .setView(view)
                .setPositiveButton(R.string.firmware_update_now, new DialogInterface.OnClickListener() {
                    // Casts the host to DrawerActivityInterface, so the dialog must be shown from
                    // an activity that implements it; the negative button has no listener and only
                    // closes the dialog.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((DrawerActivityInterface) getActivity()).changeFragment(new ProductSpecificAmpFlashFragment(), false);
                    }
                })
                .setNegativeButton(R.string.firmware_update_later, null)
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration comes before the load request, so the answer can reach this dialog even if
        // it is posted as soon as loading ends.
        bus.register(this);
        deviceUpdateManager.loadFirmwareUpdates(device);
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so events are handled only while the dialog is
        // resumed.
        bus.unregister(this);
        super.onPause();
    }

    /** Sets deviceImageView for the amp's model. */
    protected abstract void setDeviceImageView(ConnectedLine6Device.Model connectedLine6DeviceModel);

    /**
     * The cloud's list of updates arrived: names the newest version. Subclasses re-declare this
     * with @Subscribe.
     */
    public void onUpdateDialogEvent(UpdateDialogEvent updateDialogEvent) {
        FirmwareUpdatesListResponse updates = deviceUpdateManager.getFirmwareUpdates();
        // A null list, or a list with nothing newer than the amp's firmware, leaves the earlier
        // message unchanged.
        FirmwareUpdatesListResponse.FirmwareUpdate newest =
                updates != null ? updates.getNewestAbove(device.getFirmwareVersion()) : null;
        if (newest != null) {
            // The wording still follows the force-update state, now with the version name filled
            // in as the string's format argument.
            messageView.setText(getString(editorBuffer.isInForceUpdateState()
                    ? R.string.firmware_update_required_version : R.string.firmware_update_version, newest.getVersionName()));
        }
    }
}
