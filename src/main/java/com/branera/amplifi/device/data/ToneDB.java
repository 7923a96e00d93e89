/*
 * Mutable holder for one presets row: a reader fills it through the setters, and callers read back
 * the ids, name, sync state, preset bytes and HD flag. The modification date, public flag and
 * favourite flag have setters only.
 */
package com.branera.amplifi.device.data;

import com.branera.amplifi.cloud.sync.SyncOp;

/**
 * One row of the presets table, as Database.createFromCursor reads it.
 */
public class ToneDB {

    /**
     * Local database row id, separate from the cloud toneId.
     */
    private long rowId;

    private String metaName;

    /** Cloud id; 0 while the tone was never uploaded. */
    private int toneId;

    /**
     * Server revision, written together with the cloud id.
     */
    private int revisionId;

    /**
     * The row's pending cloud operation; ToneUpdateBuilder stores it as the enum ordinal.
     */
    private SyncOp syncOp;

    /**
     * Milliseconds, the same value the builders write as a string.
     */
    private long modifDate;

    private boolean isPublic;

    /**
     * The preset's bytes, kept as the same array reference the setter received.
     */
    private byte[] presetBlob;

    private boolean favourite;

    private boolean hd;

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public String getMetaName() {
        return metaName;
    }

    public void setMetaName(String metaName) {
        this.metaName = metaName;
    }

    public int getToneId() {
        return toneId;
    }

    public void setToneId(int toneId) {
        this.toneId = toneId;
    }

    public int getRevisionId() {
        return revisionId;
    }

    public void setRevisionId(int revisionId) {
        this.revisionId = revisionId;
    }

    public SyncOp getSyncOp() {
        return syncOp;
    }

    public void setSyncOp(SyncOp syncOp) {
        this.syncOp = syncOp;
    }

    public void setModifDate(long modifDate) {
        this.modifDate = modifDate;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public byte[] getPresetBlob() {
        return presetBlob;
    }

    public void setPresetBlob(byte[] presetBlob) {
        this.presetBlob = presetBlob;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public boolean isHD() {
        return hd;
    }

    public void setHD(boolean hd) {
        this.hd = hd;
    }
}
