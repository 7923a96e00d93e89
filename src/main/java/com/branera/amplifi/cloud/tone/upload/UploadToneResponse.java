/*
 * Gives the cloud id and revision that the sync stores on a local row after sending it, tying the
 * row to its cloud copy.
 */
package com.branera.amplifi.cloud.tone.upload;

/**
 * Answer to uploadTone, updateTone and publishTone: the tone's cloud id and its new revision.
 */
public class UploadToneResponse {

    private long id;

    private int revision;

    public long getId() {
        return id;
    }

    /** 1 after an upload, one more after each update. */
    public int getRevision() {
        return revision;
    }
}
