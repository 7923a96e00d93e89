package com.branera.amplifi.device.data.helpers;

import android.content.ContentValues;

import com.branera.amplifi.cloud.sync.SyncOp;
import com.branera.amplifi.cloud.tones.Tone;
import com.branera.amplifi.device.data.Database;

/**
 * Builds the values of a new presets row, for TonesContentProvider.insertTone.
 */
public class ToneAddBuilder {

    protected ContentValues contentValues = new ContentValues();

    /**
     * A tone created on this device: it still has to be uploaded (sync op ADDED).
     */
    public void init(String name, String song, String style, String subStyle, String comments, String band,
                     String guitarist, String author, long modifiedDateMillis, byte[] presetBlob) {
        putMeta(name, song, style, subStyle, comments, band, guitarist, author);
        contentValues.put(Database.DB_TONE_META_DATE_MODIFIED, String.valueOf(modifiedDateMillis));
        contentValues.put(Database.DB_TONE_BLOB_DATA, presetBlob);
        contentValues.put(Database.DB_SYNC_OP, SyncOp.ADDED.ordinal());
    }

    /**
     * A copy of a cloud tone, in step with the cloud (sync op NONE). The tone must carry its
     * preset data (getMyTones answers do).
     */
    public void initFromTone(Tone tone) {
        putMeta(tone.getName(), tone.getSong(), tone.getStyle(), tone.getSubStyle(), tone.getNotes(),
                tone.getBand(), tone.getGuitarist(), tone.getAuthor());
        contentValues.put(Database.DB_TONE_META_DATE_MODIFIED, String.valueOf(tone.getModifiedDate()));
        contentValues.put(Database.DB_TONE_BLOB_DATA, tone.getPresetData());
        contentValues.put(Database.DB_TONE_META_TONE_ID, (int) tone.getId());
        contentValues.put(Database.DB_SERVER_TONE_REVISION, tone.getRevision());
        contentValues.put(Database.DB_TONE_METADATA_IS_PUBLIC, tone.isPublic());
        contentValues.put(Database.DB_TONE_METADATA_FAVORITE, tone.isFavourite());
        contentValues.put(Database.DB_TONE_META_PRODUCT, tone.getDeviceMidiId());
        contentValues.put(Database.DB_SYNC_OP, SyncOp.NONE.ordinal());
    }

    public ContentValues getContentValues() {
        return contentValues;
    }

    private void putMeta(String name, String song, String style, String subStyle, String comments, String band,
                         String guitarist, String author) {
        contentValues.put(Database.DB_TONE_METADATA_NAME, name);
        contentValues.put(Database.DB_TONE_METADATA_SONG, song);
        contentValues.put(Database.DB_TONE_METADATA_GENRE, style);
        contentValues.put(Database.DB_TONE_METADATA_SUBGENRE, subStyle);
        contentValues.put(Database.DB_TONE_METADATA_NOTES, comments);
        contentValues.put(Database.DB_TONE_METADATA_BAND, band);
        contentValues.put(Database.DB_TONE_METADATA_GUITARIST, guitarist);
        contentValues.put(Database.DB_TONE_METADATA_AUTHOR, author);
    }
}
