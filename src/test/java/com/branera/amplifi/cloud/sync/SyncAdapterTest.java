/*
 * Runs SyncAdapter.onPerformSync directly against the tones content provider and checks both sides
 * afterwards: the cloud through CloudApiManager and local rows through TonesContentProvider. setUp
 * resets CloudServer, logs erin in and creates the sync account that the sync call uses. The first
 * test prepares one row for each case: a new tone, a deleted tone, a tone fetched from another
 * user, another user's tone edited here, and a cloud-only tone. It also checks that a second run
 * changes nothing. The second test gets the token refused and expects an InvalidTokenEvent on the
 * main-thread bus.
 */
package com.branera.amplifi.cloud.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SyncResult;
import android.os.Bundle;

import com.branera.amplifi.AmpTestSupport;
import com.branera.amplifi.TonesTestSupport;
import com.branera.amplifi.cloud.InvalidTokenEvent;
import com.branera.amplifi.cloud.network.CloudApiManager;
import com.branera.amplifi.cloud.tones.Tone;
import com.branera.amplifi.credentials.Line6Authenticator;
import com.branera.amplifi.credentials.UserData;
import com.branera.amplifi.device.data.Database;
import com.branera.amplifi.device.data.ToneDB;
import com.branera.amplifi.device.data.TonesContentProvider;
import com.branera.amplifi.helpers.MainThreadBus;
import com.squareup.otto.Subscribe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import roboguice.RoboGuice;
import standin.cloud.CloudServer;

/** Cloud sync. */
@RunWith(RobolectricTestRunner.class)
public class SyncAdapterTest {

    private Application app;
    private CloudServer cloud;
    private UserData user;
    private Account account;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        cloud = CloudServer.start();
        cloud.reset();
        user = TonesTestSupport.logIn("erin");
        // The sync account has to exist before syncing; the automatic-sync assertion in the first
        // test reads it as well.
        account = Line6Authenticator.CreateOrUpdateSyncAccount(app, user);
    }

    @Test
    public void uploadsNewDeletesDeletedAndBringsDownCloudTones() {
        assertTrue(ContentResolver.getSyncAutomatically(account, TonesContentProvider.AUTHORITY));
        long added = TonesTestSupport.saveTone("erin", "Local New", false, false);
        long goneId = cloud.addTone("erin", TonesTestSupport.preset("Gone Tone", "", "", false));
        long gone = TonesTestSupport.saveTone("erin", "Gone Tone", false, false);
        ContentValues changes = new ContentValues();
        changes.put(Database.DB_TONE_META_TONE_ID, goneId);
        // Marks the row DELETED, using the sync-op ordinal, and links it to the cloud tone goneId.
        // The sync should therefore delete the tone on the cloud and then drop the local row.
        changes.put(Database.DB_SYNC_OP, SyncOp.DELETED.ordinal());
        TonesContentProvider.updateToneByRowId(app, gone, changes, "erin");
        // Fetched from another user's public tones: the cloud holds no such tone of erin's to delete.
        long fetched = TonesTestSupport.saveTone("erin", "Fetched", false, false);
        // The reused ContentValues still carry DELETED; only the tone id is replaced, here by the
        // id of frank's tone added with the extra true flag.
        changes.put(Database.DB_TONE_META_TONE_ID, cloud.addTone("frank", TonesTestSupport.preset("Fetched", "", "", false), true));
        TonesContentProvider.updateToneByRowId(app, fetched, changes, "erin");
        // Fetched from another user and changed here: the cloud refuses the update, so it becomes erin's own.
        long franksId = cloud.addTone("frank", TonesTestSupport.preset("Frank Lead", "", "", false), true);
        long edited = TonesTestSupport.saveTone("erin", "Edited Lead", false, false);
        changes.put(Database.DB_TONE_META_TONE_ID, franksId);
        // The same ContentValues now carry UPDATED and point at frank's tone id.
        changes.put(Database.DB_SYNC_OP, SyncOp.UPDATED.ordinal());
        TonesContentProvider.updateToneByRowId(app, edited, changes, "erin");
        // Exists only on the cloud and is marked HD, so the sync must bring it down with that
        // flag.
        long cloudOnlyId = cloud.addTone("erin", TonesTestSupport.preset("Cloud Only", "", "", true));

        SyncResult result = sync();

        List<String> cloudNames = new ArrayList<String>();
        for (Tone tone : new CloudApiManager(app).getMyTones(user.getToken(), false)) {
            cloudNames.add(tone.getName());
        }
        // Three tones are expected: Local New uploaded, Cloud Only kept, and Edited Lead saved as
        // erin's own tone. Gone Tone is deleted and Fetched never counted.
        assertEquals(3, cloudNames.size());
        assertTrue(cloudNames.containsAll(Arrays.asList("Local New", "Cloud Only", "Edited Lead")));
        ToneDB editedRow = TonesContentProvider.getToneDBByRowId(app, edited, "erin");
        // The edited row now carries a new cloud id of its own instead of frank's.
        assertNotEquals(franksId, editedRow.getToneId());
        assertEquals(SyncOp.NONE, editedRow.getSyncOp());
        ToneDB uploaded = TonesContentProvider.getToneDBByRowId(app, added, "erin");
        // A nonzero tone id shows that the upload recorded the id the cloud assigned.
        assertNotEquals(0, uploaded.getToneId());
        assertEquals(SyncOp.NONE, uploaded.getSyncOp());
        assertNull(TonesContentProvider.getToneDBByRowId(app, gone, "erin"));
        // The fetched row is removed locally even though the cloud had nothing of erin's to
        // delete.
        assertNull(TonesContentProvider.getToneDBByRowId(app, fetched, "erin"));
        // The brought-down tone is found by its cloud id, since the test never learned a local row
        // id for it.
        ToneDB broughtDown = TonesContentProvider.getToneDBByRemoteId(app, cloudOnlyId, "erin");
        assertEquals("Cloud Only", broughtDown.getMetaName());
        assertTrue(broughtDown.isHD());
        assertEquals(SyncOp.NONE, broughtDown.getSyncOp());
        assertEquals(0, result.stats.numAuthExceptions);

        // A second run finds nothing to send or bring down.
        result = sync();
        // The inserts, updates and deletes of the second run must add up to zero.
        assertEquals(0, result.stats.numInserts + result.stats.numUpdates + result.stats.numDeletes);
    }

    @Test
    public void refusedTokenEndsInInvalidTokenEvent() {
        final List<InvalidTokenEvent> events = new ArrayList<InvalidTokenEvent>();
        Object listener = new Object() {
            @Subscribe
            public void onInvalidToken(InvalidTokenEvent event) {
                events.add(event);
            }
        };
        // Registers the listener on the MainThreadBus instance from the app's injector, so events
        // posted by the sync code reach it.
        RoboGuice.getInjector(app).getInstance(MainThreadBus.class).register(listener);
        // Stores "expired" as the account's token under this token type, so the sync sends a token
        // the cloud rejects.
        android.accounts.AccountManager.get(app).setAuthToken(account, Line6Authenticator.MY_LINE_6_ACCOUNT_TOKEN,
                "expired");
        // A pending local tone gives the sync something to send with the refused token.
        TonesTestSupport.saveTone("erin", "Local New", false, false);

        SyncResult result = sync();

        // Bus delivery goes through the main looper, so the loopers are idled before the events
        // are counted.
        AmpTestSupport.idleAll();
        assertEquals(1, events.size());
        assertEquals(1, result.stats.numAuthExceptions);
    }

    private SyncResult sync() {
        SyncResult result = new SyncResult();
        // try-with-resources closes the provider client once the sync returns.
        try (ContentProviderClient provider = app.getContentResolver()
                .acquireContentProviderClient(TonesContentProvider.AUTHORITY)) {
            // Calls onPerformSync on the test thread, so the counts in result are final when it
            // returns.
            new SyncAdapter(app, true).onPerformSync(account, new Bundle(), TonesContentProvider.AUTHORITY,
                    provider, result);
        }
        return result;
    }
}
