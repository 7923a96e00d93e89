/*
 * Decides how the edited tone is saved to the user's tones once its info passes validation, and
 * passes four kinds of bus events unchanged to the base class. newInstance sets the record id that
 * the fragment works on, and saveToMyTonesAction picks one of three save paths.
 */
package com.branera.amplifi.ui.saveinfo;

import android.os.Bundle;

import com.branera.amplifi.device.events.DevicePresetChangeEvent;
import com.branera.amplifi.ui.editor.events.PresetChangedEvent;
import com.branera.amplifi.ui.editor.events.PresetMetaChangeEvent;
import com.branera.amplifi.ui.editor.events.PresetParameterChangeEvent;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class SaveInfoFragment extends BaseSaveInfoFragment {

    /**
     * @param editedToneSongDbId id of SongDb record which represents
     *                           an edited Tone which will be modified in this fragment
     * @return new instance of SaveInfoFragment
     */
    public static SaveInfoFragment newInstance(long editedToneSongDbId) {
        // The id goes in the fragment arguments under the key SONG_DB_ID, which the framework
        // keeps when it re-creates the fragment.
        Bundle args = new Bundle();
        args.putLong("SONG_DB_ID", editedToneSongDbId);
        SaveInfoFragment fragment = new SaveInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void saveToMyTonesAction() {
        // The status is "OK" on success; any other value is a message that is shown to the user as
        // an alert.
        String saveStatus = editorBuffer.getValidationStatusForSaving(getActivity());
        if (saveStatus.equals("OK")) {
            // A tone loaded from the hardware is not uploaded directly: the user first names it in
            // the save-as dialog.
            if (editorBuffer.isHardwarePresetLoaded()) {
                // Hardware tone loaded - show save as dialog
                showSaveAsDialog();
            } else {
                // Check tone HD status
                if (localToneDB != null && !localToneDB.isHD()) {
                    // Tone is not HD
                    startUploadToneLoader(true);
                } else {
                    // Tone is HD
                    fillMissingToneMetaFromValues();
                    // This branch runs when localToneDB is null or is HD. Missing meta is filled
                    // from values before the upload starts with false, while a non-HD tone is
                    // uploaded with true and its meta is left as it is.
                    startUploadToneLoader(false);
                }
            }
        } else {
            // Tone info validation failed. Show alert
            Crouton.makeText(activity, saveStatus, Style.ALERT).show();
        }
    }

    @Override
    @Subscribe
    public void onDirtyPresetEvent(PresetMetaChangeEvent dirtyPresetEvent) {
        super.onDirtyPresetEvent(dirtyPresetEvent);
    }

    @Override
    @Subscribe
    public void onDirtyPresetEvent(PresetParameterChangeEvent dirtyPresetEvent) {
        super.onDirtyPresetEvent(dirtyPresetEvent);
    }

    @Override
    @Subscribe
    public void onDevicePresetChanged(DevicePresetChangeEvent devicePresetChangeEvent) {
        super.onDevicePresetChanged(devicePresetChangeEvent);
    }

    @Override
    @Subscribe
    public void onPresetChanged(PresetChangedEvent presetChangedEvent) {
        super.onPresetChanged(presetChangedEvent);
    }
}
