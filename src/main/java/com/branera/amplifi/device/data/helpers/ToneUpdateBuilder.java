/*
 * Collects column values in one ContentValues that the setters fill and getContentValues hands
 * out. Each setter covers one group of columns, so an update writes only the groups that were set.
 * Calling a setter again overwrites the same keys. initFromTone is a fixed combination of all the
 * setters plus the public, favourite and product columns.
 */
package com.branera.amplifi.device.data.helpers;

import android.content.ContentValues;

import com.branera.amplifi.cloud.sync.SyncOp;
import com.branera.amplifi.cloud.tones.Tone;
import com.branera.amplifi.device.data.Database;

/**
 * Builds the changed values of an existing presets row, for
 * TonesContentProvider.updateToneByRowId. Only the columns set here are written.
 */
public class ToneUpdateBuilder {

    /**
     * Protected so ToneAddBuilder writes into the same object; one builder fills one row.
     */
    protected ContentValues contentValues = new ContentValues();

    public void setMeta(String name, String song, String style, String subStyle, String comments, String band,
                        String guitarist, String author) {
        // A null argument is stored as a null value, so an update clears that column rather than
        // leaving it unchanged.
        contentValues.put(Database.DB_TONE_METADATA_NAME, name);
        contentValues.put(Database.DB_TONE_METADATA_SONG, song);
        contentValues.put(Database.DB_TONE_METADATA_GENRE, style);
        contentValues.put(Database.DB_TONE_METADATA_SUBGENRE, subStyle);
        contentValues.put(Database.DB_TONE_METADATA_NOTES, comments);
        contentValues.put(Database.DB_TONE_METADATA_BAND, band);
        contentValues.put(Database.DB_TONE_METADATA_GUITARIST, guitarist);
        contentValues.put(Database.DB_TONE_METADATA_AUTHOR, author);
    }

    public void setPresetBlob(byte[] presetBlob, long modifiedDateMillis) {
        contentValues.put(Database.DB_TONE_BLOB_DATA, presetBlob);
        // The date is stored as a decimal string; for example, 1500 ms becomes "1500".
        contentValues.put(Database.DB_TONE_META_DATE_MODIFIED, String.valueOf(modifiedDateMillis));
    }

    public void setSyncOp(SyncOp syncOp) {
        // The ordinal is stored, so reordering the SyncOp constants would change the meaning of
        // rows already stored.
        contentValues.put(Database.DB_SYNC_OP, syncOp.ordinal());
    }

    /**
     * The tone's cloud id and revision, after an upload or update.
     */
    public void setCloudIds(long toneId, int revision) {
        // The long cloud id is narrowed to int to match the int toneId that ToneDB holds.
        contentValues.put(Database.DB_TONE_META_TONE_ID, (int) toneId);
        contentValues.put(Database.DB_SERVER_TONE_REVISION, revision);
    }

    /**
     * A cloud tone, in step with the cloud (meta, preset, ids, flags, product; sync op NONE): a
     * newer revision of a stored row, or with ToneAddBuilder a new row. The tone must carry its
     * preset data (getMyTones answers do). The HD flag is the product variant's.
     */
    public void initFromTone(Tone tone) {
        setMeta(tone.getName(), tone.getSong(), tone.getStyle(), tone.getSubStyle(), tone.getNotes(),
                tone.getBand(), tone.getGuitarist(), tone.getAuthor());
        setPresetBlob(tone.getPresetData(), tone.getModifiedDate());
        setCloudIds(tone.getId(), tone.getRevision());
        // Both flags are put as Boolean values.
        contentValues.put(Database.DB_TONE_METADATA_IS_PUBLIC, tone.isPublic());
        contentValues.put(Database.DB_TONE_METADATA_FAVORITE, tone.isFavourite());
        // The product id the cloud tone records for its device.
        contentValues.put(Database.DB_TONE_META_PRODUCT, tone.getDeviceMidiId());
        // Set last, so the row is marked in step with the cloud even after the cloud ids were
        // written.
        setSyncOp(SyncOp.NONE);
    }

    /**
     * Returns the live object, not a copy; later setter calls still change it.
     */
    public ContentValues getContentValues() {
        return contentValues;
    }
}
