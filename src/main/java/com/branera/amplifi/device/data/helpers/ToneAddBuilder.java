/*
 * Inherits the column setters of ToneUpdateBuilder and adds one entry point that fills a complete
 * row for a tone made locally. Unlike initFromTone, which marks a row NONE, this marks it ADDED
 * and writes no cloud ids.
 */
package com.branera.amplifi.device.data.helpers;

import com.branera.amplifi.cloud.sync.SyncOp;

/**
 * Builds the values of a new presets row, for TonesContentProvider.insertTone. The columns are
 * written by the setters it shares with ToneUpdateBuilder.
 */
public class ToneAddBuilder extends ToneUpdateBuilder {

    /**
     * A tone created on this device: it still has to be uploaded (sync op ADDED).
     */
    public void init(String name, String song, String style, String subStyle, String comments, String band,
                     String guitarist, String author, long modifiedDateMillis, byte[] presetBlob) {
        // Each setter writes its own set of keys, so the order of these three calls does not
        // change the result.
        setMeta(name, song, style, subStyle, comments, band, guitarist, author);
        setPresetBlob(presetBlob, modifiedDateMillis);
        setSyncOp(SyncOp.ADDED);
    }
}
