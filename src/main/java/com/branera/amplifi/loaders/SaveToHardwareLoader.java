package com.branera.amplifi.loaders;

import android.content.Context;

import com.google.inject.Inject;
import com.branera.amplifi.device.EditorBuffer;

import roboguice.content.RoboAsyncTaskLoader;

/**
 * Stores the current preset into the amp's preset slot it was loaded from. Built without a slot,
 * the loader stays idle and never delivers, so registering it at start shows nothing.
 */
public class SaveToHardwareLoader extends RoboAsyncTaskLoader<Boolean> {

    public static int ID = 6;

    @Inject
    private EditorBuffer editorBuffer;
    private final SaveFillMetaData saveFillMetaData;
    private final int hwPresetIndex;
    private Boolean result;

    /**
     * An idle loader.
     */
    public SaveToHardwareLoader(Context context) {
        this(context, null, -1);
    }

    public SaveToHardwareLoader(Context context, SaveFillMetaData saveFillMetaData, int hwPresetIndex) {
        super(context);
        this.saveFillMetaData = saveFillMetaData;
        this.hwPresetIndex = hwPresetIndex;
    }

    /**
     * True when the amp has stored the preset; false offline or when it refused.
     */
    @Override
    public Boolean loadInBackground() {
        saveFillMetaData.fillMissing(editorBuffer);
        result = editorBuffer.saveToHardwarePreset(hwPresetIndex);
        return result;
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        } else if (saveFillMetaData != null) {
            forceLoad();
        }
    }
}
