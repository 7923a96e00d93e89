/*
 * Manages one SQLite file per user and server endpoint, holding a single presets table. Static
 * helpers turn its rows into ToneDB objects or ContentValues. getInstance hands out one cached
 * helper and closes and replaces it whenever the requested user's file name differs; clearInstance
 * and createNew reset it. The projection methods list the columns the row helpers read, so a query
 * feeding createFromCursor or copyTone needs a matching projection.
 */
package com.branera.amplifi.device.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.branera.amplifi.R;
import com.branera.amplifi.cloud.sync.SyncOp;
import com.branera.amplifi.credentials.AccountManager;
import com.branera.amplifi.credentials.UserData;

public class Database extends SQLiteOpenHelper {

    private static final String TAG = Database.class.getSimpleName();

    /**
     * Changing this number, up or down, drops and recreates the presets table, discarding every
     * stored preset.
     */
    public static final int DATABASE_VERSION = 1;

    /**
     * Only one helper is open at a time. getInstance replaces it when a different user or endpoint
     * maps to another file name.
     */
    private static Database sDatabase = null;

    // Contains the database definitions
    public static final String TABLE_NAME = "presets";
    /**
     * Named _id, the key column Android's cursor adapters expect. AUTOINCREMENT keeps ids from
     * being reused after deletes.
     */
    public static final String DB_TONE_UID = "_id";
    public static final String DB_TONE_META_DATE_MODIFIED = "meta_datemodified";
    public static final String DB_TONE_META_PRODUCT = "product";
    public static final String DB_TONE_META_TONE_ID = "meta_tone_id";
    public static final String DB_TONE_BLOB_DATA = "preset_blob";
    public static final String DB_TONE_METADATA_IS_PUBLIC = "meta_public";
    public static final String DB_TONE_METADATA_IS_HD_TONE = "is_hd_tone";
    public static final String DB_TONE_METADATA_DELETABLE = "deletable";
    public static final String DB_TONE_METADATA_FAVORITE = "favorite";
    public static final String DB_TONE_METADATA_NAME = "meta_name";
    public static final String DB_TONE_METADATA_GENRE = "meta_genre";
    public static final String DB_TONE_METADATA_SUBGENRE = "meta_subgenre";
    public static final String DB_TONE_METADATA_BAND = "meta_band";
    public static final String DB_TONE_METADATA_GUITARIST = "meta_guitarist";
    public static final String DB_TONE_METADATA_SONG = "meta_song";
    public static final String DB_TONE_METADATA_NOTES = "meta_notes";
    public static final String DB_TONE_METADATA_AUTHOR = "meta_author";
    public static final String DB_SERVER_TONE_REVISION = "server_revisions_id";
    public static final String DB_SYNC_OP = "sync_op";
    public static final String DB_DEVICE_SET_LIST_ID = "device_set_list_id";

    /**
     * Columns left unset on insert take these defaults: deletable and server revision start at 1,
     * and the other integer columns at 0. COLLATE NOCASE makes text comparisons and sorting ignore
     * case. The modified date is stored as text, which createFromCursor parses as a long.
     */
    private static final String DATABASE_TABLE_CREATE = "CREATE TABLE "
            + TABLE_NAME
            + " (" + DB_TONE_UID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + DB_DEVICE_SET_LIST_ID + " INTEGER DEFAULT 0, "
            + DB_TONE_META_TONE_ID + " INTEGER DEFAULT 0, "
            + DB_TONE_METADATA_IS_PUBLIC + " INTEGER DEFAULT 0, "
            + DB_TONE_METADATA_DELETABLE + " INTEGER DEFAULT 1, "
            + DB_TONE_METADATA_FAVORITE + " INTEGER DEFAULT 0,  "
            + DB_TONE_METADATA_IS_HD_TONE + " INTEGER DEFAULT 0,  "
            + DB_TONE_METADATA_GENRE + " TEXT(64) COLLATE NOCASE, "
            + DB_TONE_METADATA_SUBGENRE + " TEXT(64) COLLATE NOCASE, "
            + DB_TONE_METADATA_BAND + " TEXT(64) COLLATE NOCASE, "
            + DB_TONE_METADATA_GUITARIST + " TEXT(64) COLLATE NOCASE, "
            + DB_TONE_METADATA_SONG + " TEXT(64) COLLATE NOCASE, "
            + DB_TONE_METADATA_NOTES + " TEXT(64) COLLATE NOCASE, "
            + DB_TONE_METADATA_AUTHOR + " TEXT(64) COLLATE NOCASE, "
            + DB_TONE_META_DATE_MODIFIED + " TEXT(64) COLLATE NOCASE, "
            + DB_TONE_METADATA_NAME + " TEXT(256) COLLATE NOCASE, "
            + DB_TONE_META_PRODUCT + " INTEGER DEFAULT 0, "
            + DB_SERVER_TONE_REVISION + " INTEGER DEFAULT 1, "
            + DB_SYNC_OP + " INTEGER DEFAULT 0, "
            + " " + DB_TONE_BLOB_DATA + " BLOB )";


    /**
     * Private, so instances come only from getInstance. The file name is derived from the user and
     * the current endpoint.
     */
    private Database(final String userName, Context context) {
        super(context, getDatabaseName(context, userName), null, DATABASE_VERSION);
    }

    /**
     * Closes and drops the cached helper. The next getInstance builds a new one.
     */
    public static void clearInstance() {
        Log.d(TAG, "clearInstance");
        if (sDatabase != null) {
            sDatabase.close();
        }
        sDatabase = null;
    }

    /**
     * Creates the helper on first use. After that it recomputes the file name for username and,
     * only when that differs from the open helper's name, closes the old helper and opens a new
     * one. A helper a caller obtained earlier is closed by such a switch, while repeated calls for
     * the same user return the same object.
     */
    public static Database getInstance(final String username, Context context) {
        if (sDatabase == null) {
            sDatabase = new Database(username, context);
        } else {

            final String databaseNameForUser = getDatabaseName(context, username);
            if (!databaseNameForUser.equals(sDatabase.getDatabaseName())) {
                Log.w(TAG, String.format("We have to switch database from %s to %s",
                        sDatabase.getDatabaseName(), databaseNameForUser));

                sDatabase.close();
                sDatabase = new Database(username, context);
            }
        }
        return sDatabase;
    }

    /**
     * A null user name throws a RuntimeException. The prefix is "prod" when the server address
     * equals the production endpoint string resource; otherwise it is the four characters at
     * indices 12 to 15 of the address, and a shorter address throws
     * StringIndexOutOfBoundsException. The user name is upper-cased, so "bob" on production gives
     * "prodBOBFirehawk.db" and "Bob" shares that file.
     */
    private static String getDatabaseName(Context context, final String userName) {
        Log.d(TAG, "getDatabaseName: username=" + userName);

        if (userName == null) {
            throw new RuntimeException("No userName no way to create db for particular user!!!");
        }

        String name;

        String endpoint = AccountManager.getServerAddress(context);

        if (endpoint.equals(context.getResources().getString(R.string.line6_api_production_endpoint))) {
            name = "prod";
        } else {
            final int start = 12;
            final int end = 16;
            name = endpoint.substring(start, end);
        }

        name += userName.toUpperCase() + "Firehawk.db";
        Log.d(TAG, "getDatabaseName: name=" + name);

        return name;
    }

    /**
     * Clearing first forces a fresh helper even when the file name is unchanged.
     * getWritableDatabase then opens the file at once, running onCreate if it is new.
     */
    public static void createNew(UserData userData, Context context) {
        clearInstance();
        Database database = Database.getInstance(userData.getUsername(), context);
        database.getWritableDatabase();
    }


    @Override
    public String toString() {
        return "Database{" +
                "name=" + getDatabaseName() +
                '}';
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_TABLE_CREATE);
    }

    /**
     * Nothing is migrated between versions, so every row is lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any schema change simply recreates the table
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    /**
     * The default SQLiteOpenHelper throws on a lower version. Here a downgrade drops and recreates
     * the table just like an upgrade.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Builds insert values that copy the cursor's first row under the new name and blob. _id is
     * left out so the insert gets a new id. Favorite, deletable, product and device set list id
     * are also left out and take their column defaults. The cursor needs the getCopyToneProjection
     * columns and is closed before returning, so the caller must not reuse it. An empty cursor
     * yields null.
     */
    public static ContentValues copyTone(Cursor c, String newMetaName, byte[] newBlob) {
        // the Cursor is returned to the first entry

        ContentValues initialTone = null;

        if (c.moveToFirst()) {
            initialTone = new ContentValues();
            initialTone.put(Database.DB_TONE_METADATA_NAME, newMetaName);
            initialTone.put(Database.DB_TONE_METADATA_SONG, c.getString(c.getColumnIndex(Database.DB_TONE_METADATA_SONG)));
            initialTone.put(Database.DB_TONE_METADATA_GENRE, c.getString(c.getColumnIndex(Database.DB_TONE_METADATA_GENRE)));
            initialTone.put(Database.DB_TONE_METADATA_SUBGENRE, c.getString(c.getColumnIndex(Database.DB_TONE_METADATA_SUBGENRE)));
            initialTone.put(Database.DB_TONE_METADATA_NOTES, c.getString(c.getColumnIndex(Database.DB_TONE_METADATA_NOTES)));
            initialTone.put(Database.DB_TONE_METADATA_BAND, c.getString(c.getColumnIndex(Database.DB_TONE_METADATA_BAND)));
            initialTone.put(Database.DB_TONE_METADATA_GUITARIST, c.getString(c.getColumnIndex(Database.DB_TONE_METADATA_GUITARIST)));
            initialTone.put(Database.DB_TONE_METADATA_AUTHOR, c.getString(c.getColumnIndex(Database.DB_TONE_METADATA_AUTHOR)));
            initialTone.put(Database.DB_TONE_METADATA_IS_PUBLIC, c.getInt(c.getColumnIndex(Database.DB_TONE_METADATA_IS_PUBLIC)));
            initialTone.put(Database.DB_TONE_METADATA_IS_HD_TONE, c.getInt(c.getColumnIndex(Database.DB_TONE_METADATA_IS_HD_TONE)));
            initialTone.put(Database.DB_TONE_META_TONE_ID, c.getInt(c.getColumnIndex(Database.DB_TONE_META_TONE_ID)));
            initialTone.put(Database.DB_SERVER_TONE_REVISION, c.getInt(c.getColumnIndex(Database.DB_SERVER_TONE_REVISION)));
            initialTone.put(Database.DB_TONE_META_DATE_MODIFIED, c.getString(c.getColumnIndex(Database.DB_TONE_META_DATE_MODIFIED)));
            initialTone.put(Database.DB_SYNC_OP, c.getInt(c.getColumnIndex(Database.DB_SYNC_OP)));
            initialTone.put(Database.DB_TONE_BLOB_DATA, newBlob);
        }
        c.close();
        return initialTone;
    }

    /**
     * Maps the cursor's current row without moving the cursor, so the caller positions it first.
     * It needs the columns of getSimpleTonesProjection or getAvailableColumnsProjection. A flag
     * counts as true only when it is exactly 1.
     */
    public static ToneDB createFromCursor(Cursor c) {
        long id = c.getLong(c
                .getColumnIndex(Database.DB_TONE_UID));
        String metaName = c.getString(c
                .getColumnIndex(Database.DB_TONE_METADATA_NAME));
        int serverRevision = c.getInt(c
                .getColumnIndex(Database.DB_SERVER_TONE_REVISION));
        int toneId = c.getInt(c
                .getColumnIndex(Database.DB_TONE_META_TONE_ID));
        boolean isPublic = c.getInt(c
                .getColumnIndex(Database.DB_TONE_METADATA_IS_PUBLIC)) == 1;

        boolean isFavorite = c.getInt(c
                .getColumnIndex(Database.DB_TONE_METADATA_FAVORITE)) == 1;

        boolean isHDTone = c.getInt(c
                .getColumnIndex(Database.DB_TONE_METADATA_IS_HD_TONE)) == 1;


        // A null or non-numeric date makes Long.parseLong throw NumberFormatException.
        long modifDate = Long.parseLong(c.getString(c
                .getColumnIndex(Database.DB_TONE_META_DATE_MODIFIED)));

        // sync_op stores a SyncOp ordinal, so the order of the enum's constants must stay fixed.
        // The default 0 maps to the first constant, and a value past the last constant throws
        // ArrayIndexOutOfBoundsException.
        SyncOp syncOp = SyncOp.values()[c.getInt(c
                .getColumnIndex(Database.DB_SYNC_OP))];

        byte[] blob = c.getBlob(c
                .getColumnIndex(Database.DB_TONE_BLOB_DATA));

        ToneDB tone = new ToneDB();
        tone.setMetaName(metaName);
        tone.setToneId(toneId);
        tone.setRevisionId(serverRevision);
        tone.setSyncOp(syncOp);
        tone.setRowId(id);
        tone.setModifDate(modifDate);
        tone.setPublic(isPublic);
        tone.setPresetBlob(blob);
        tone.setFavourite(isFavorite);
        tone.setHD(isHDTone);
        return tone;
    }

    /**
     * Enough for createFromCursor but not for copyTone, which also reads song, genre, subgenre,
     * notes, band, guitarist and author.
     */
    static public String[] getSimpleTonesProjection() {
        return new String[]{
                Database.DB_TONE_UID,
                Database.DB_TONE_METADATA_NAME,
                Database.DB_SYNC_OP,
                Database.DB_SERVER_TONE_REVISION,
                Database.DB_TONE_META_TONE_ID,
                Database.DB_TONE_META_DATE_MODIFIED,
                Database.DB_TONE_METADATA_IS_PUBLIC,
                Database.DB_TONE_METADATA_FAVORITE,
                Database.DB_TONE_BLOB_DATA,
                Database.DB_TONE_METADATA_IS_HD_TONE
        };
    }

    /**
     * Holds every column copyTone reads but lacks favorite, so createFromCursor fails on these
     * rows.
     */
    static public String[] getCopyToneProjection() {
        return new String[]{
                Database.DB_TONE_UID,
                Database.DB_TONE_METADATA_NAME,
                Database.DB_TONE_METADATA_SONG,
                Database.DB_TONE_METADATA_GENRE,
                Database.DB_TONE_METADATA_SUBGENRE,
                Database.DB_TONE_METADATA_NOTES,
                Database.DB_TONE_METADATA_BAND,
                Database.DB_TONE_METADATA_GUITARIST,
                Database.DB_TONE_METADATA_AUTHOR,
                Database.DB_SYNC_OP,
                Database.DB_SERVER_TONE_REVISION,
                Database.DB_TONE_META_TONE_ID,
                Database.DB_TONE_META_DATE_MODIFIED,
                Database.DB_TONE_METADATA_IS_PUBLIC,
                Database.DB_TONE_BLOB_DATA,
                Database.DB_TONE_METADATA_IS_HD_TONE
        };
    }
    /**
     * The union of the other two projections, so it works with both row helpers. Deletable,
     * product and device set list id are still left out.
     */
    static public String[] getAvailableColumnsProjection() {
        return new String[]{
                Database.DB_TONE_UID,
                Database.DB_TONE_METADATA_NAME,
                Database.DB_TONE_METADATA_SONG,
                Database.DB_TONE_METADATA_GENRE,
                Database.DB_TONE_METADATA_SUBGENRE,
                Database.DB_TONE_METADATA_NOTES,
                Database.DB_TONE_METADATA_BAND,
                Database.DB_TONE_METADATA_GUITARIST,
                Database.DB_TONE_METADATA_AUTHOR,
                Database.DB_SYNC_OP,
                Database.DB_SERVER_TONE_REVISION,
                Database.DB_TONE_META_TONE_ID,
                Database.DB_TONE_META_DATE_MODIFIED,
                Database.DB_TONE_METADATA_FAVORITE,
                Database.DB_TONE_METADATA_IS_PUBLIC,
                Database.DB_TONE_BLOB_DATA,
                Database.DB_TONE_METADATA_IS_HD_TONE
        };
    }

}
