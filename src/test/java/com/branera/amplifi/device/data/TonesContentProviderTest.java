/*
 * Exercises the tones content provider's static helpers and its ContentResolver entry points
 * against per-user SQLite databases under Robolectric. The add helper builds tones with the add
 * builder, and names reads them back by turning each cursor row into a tone. The tests cover the
 * insert, update, collision-copy and delete round trip; the refusal of bulk and remote-id updates
 * and deletes; search-mask handling; and the broadcast sent when SQLite fails. The cached database
 * helper is dropped before each test so that it is rebuilt.
 */
package com.branera.amplifi.device.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.branera.amplifi.cloud.sync.SyncOp;
import com.branera.amplifi.device.data.helpers.ProductSpecificToneAddBuilder;
import com.branera.amplifi.device.data.helpers.ProductSpecificToneUpdateBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TonesContentProviderTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetTheCachedDatabase() {
        // the helper cached by an earlier test points into that test's data directory
        Database.clearInstance();
    }

    /**
     * Builds a minimal JSON preset holding the given meta name and a fixed deviceMidiId, encoded
     * as UTF-8. The same name always gives equal bytes, which the array comparison after the copy
     * relies on.
     */
    private static byte[] blob(String name) {
        return ("{\"meta\":{\"name\":\"" + name + "\"},\"deviceMidiId\":2097156}").getBytes(Charset.forName("UTF-8"));
    }

    /**
     * Every field but the name, author and notes is fixed, and the name goes into both the
     * metadata and the blob. The result is the row id returned by insertTone for that user.
     */
    private long add(String user, String name, String author, String notes) {
        ProductSpecificToneAddBuilder builder = new ProductSpecificToneAddBuilder();
        builder.init(name, "song", "style", "sub", notes, "band", "guitarist", author, 1234L, blob(name));
        return TonesContentProvider.insertTone(app, builder.getContentValues(), user);
    }

    /**
     * Collects the meta names in the order the cursor returns them, then closes the cursor. The
     * favourites flag and mask are passed straight to getTones.
     */
    private List<String> names(String user, boolean favourites, String mask) {
        Cursor cursor = TonesContentProvider.getTones(app, favourites, mask, user);
        List<String> names = new ArrayList<String>();
        while (cursor.moveToNext()) {
            names.add(Database.createFromCursor(cursor).getMetaName());
        }
        cursor.close();
        return names;
    }

    @Test
    public void tonesLiveInTheirUsersDatabaseThroughInsertUpdateCopyDelete() {
        // Each user gets a separate database file whose name carries the user in upper case ("bob"
        // becomes prodBOBFirehawk.db), as the file checks below show.
        long bobRow = add("bob", "Bob Lead", "bob", "");
        add("amy", "Amy Clean", "amy", "");

        assertTrue(app.getDatabasePath("prodBOBFirehawk.db").exists());
        assertTrue(app.getDatabasePath("prodAMYFirehawk.db").exists());
        // Querying as "Bob" still finds bob's tone and not amy's, so the user name picks the
        // database without regard to case.
        assertEquals(Arrays.asList("Bob Lead"), names("Bob", false, null));
        ToneDB added = TonesContentProvider.getToneDBByRowId(app, bobRow, "bob");
        // A fresh insert is marked ADDED for sync and, with this blob, reads back as HD.
        assertEquals(SyncOp.ADDED, added.getSyncOp());
        assertTrue(added.isHD());

        ProductSpecificToneUpdateBuilder update = new ProductSpecificToneUpdateBuilder();
        update.setMeta("Bob Solo", "song", "style", "sub", "", "band", "guitarist", "bob");
        update.setSyncOp(SyncOp.UPDATED);
        update.markToneAsHD(false);
        // The update returns the number of rows it changed, exactly 1 for one row id.
        assertEquals(1, TonesContentProvider.updateToneByRowId(app, bobRow, update.getContentValues(), "bob"));
        ToneDB updated = TonesContentProvider.getToneDBByRowId(app, bobRow, "bob");
        assertEquals("Bob Solo", updated.getMetaName());
        assertEquals(SyncOp.UPDATED, updated.getSyncOp());
        assertTrue(!updated.isHD());

        // The copy is a new row carrying the new name and blob, while the source row stays in
        // place, so both names are listed afterwards.
        long copyRow = TonesContentProvider.copyToneForCollision(app, bobRow, "Bob Solo (2)", blob("copy"), "bob");
        assertNotEquals(bobRow, copyRow);
        assertArrayEquals(blob("copy"), TonesContentProvider.getToneDBByRowId(app, copyRow, "bob").getPresetBlob());
        assertEquals(Arrays.asList("Bob Solo", "Bob Solo (2)"), names("bob", false, null));

        // Deleting bob's row leaves amy's database untouched.
        assertEquals(1, TonesContentProvider.deleteToneByRowId(app, bobRow, "bob"));
        assertNull(TonesContentProvider.getToneDBByRowId(app, bobRow, "bob"));
        assertEquals(Arrays.asList("Amy Clean"), names("amy", false, null));
    }

    @Test
    public void updateAndDeleteBySelectionOrRemoteIdAreRefused() {
        long row = add("bob", "Keep", "bob", "");
        ContentResolver resolver = app.getContentResolver();
        // The first URI names a user but no row; the second addresses a remote tone id, 0, under
        // that user.
        Uri all = TonesContentProvider.CONTENT_URI.buildUpon().appendPath("bob").build();
        Uri remote = ContentUris.withAppendedId(TonesContentProvider.REMOTE_TONE_URI.buildUpon().appendPath("bob").build(), 0);
        ContentValues values = new ContentValues();
        values.put(Database.DB_TONE_METADATA_NAME, "Changed");
        // Both URIs must be refused for update and for delete alike; fail only runs if the call
        // returned instead of throwing IllegalArgumentException.
        for (Uri uri : new Uri[]{all, remote}) {
            try {
                resolver.update(uri, values, null, null);
                fail("update by " + uri);
            } catch (IllegalArgumentException expected) {
            }
            try {
                resolver.delete(uri, null, null);
                fail("delete by " + uri);
            } catch (IllegalArgumentException expected) {
            }
        }
        // The stored name is unchanged, so none of the refused calls wrote anything.
        assertEquals("Keep", TonesContentProvider.getToneDBByRowId(app, row, "bob").getMetaName());
    }

    @Test
    public void searchMaskTakesQuotesAndKeepsTheFirst127CharactersOfALongMask() {
        // Builds 127 'x' characters by filling a zeroed char array and replacing its NULs.
        String prefix = new String(new char[127]).replace('\0', 'x');
        add("bob", "Irish", "O'Brien", "");
        add("bob", "Long", "bob", prefix);
        add("bob", "Other", "bob", "");

        // A quote in the mask does not break the query, and "o'bri" matches the author O'Brien, so
        // the search looks at the author and ignores case.
        assertEquals(Arrays.asList("Irish"), names("bob", false, "o'bri"));
        // This mask is longer than 127 characters. Only its first 127 characters, all 'x', are
        // kept, and they match Long's notes; if the tail were kept, no tone would match.
        assertEquals(Arrays.asList("Long"), names("bob", false, prefix + "this part is cut off by the provider.."));
        assertEquals(Arrays.asList("Irish", "Long", "Other"), names("bob", false, ""));
        // No tone was marked as a favourite, so the favourites query is empty.
        assertTrue(names("bob", true, null).isEmpty());
    }

    @Test
    public void aSqliteErrorIsBroadcastInsteadOfThrown() {
        ContentValues values = new ContentValues();
        // An unknown column makes the insert fail inside SQLite; insertTone returns -1 instead of
        // throwing.
        values.put("no_such_column", 1);
        assertEquals(-1L, TonesContentProvider.insertTone(app, values, "bob"));

        // The last broadcast is taken because earlier ones may already be recorded; it must carry
        // the error action and the OTHER code.
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(TonesContentProvider.DB_ERROR_EVENT, last.getAction());
        assertEquals(TonesContentProvider.DatabaseErrorCode.OTHER,
                last.getSerializableExtra(TonesContentProvider.DB_ERROR_EVENT_CODE));
    }
}
