/*
 * Runs inside the system's sync framework. onPerformSync reads the account's cached token, builds
 * a CloudApiManager and runs the send step before the two receive steps, all sharing one
 * SyncResult. The framework reads the stats counters on that SyncResult to judge the run. Failures
 * are sorted by type: a 401 counts as an auth exception and posts InvalidTokenEvent, any other
 * Retrofit error counts as an I/O exception, and a failed provider query sets the database error
 * flag.
 */
package com.branera.amplifi.cloud.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.google.inject.Inject;
import com.branera.amplifi.cloud.InvalidTokenEvent;
import com.branera.amplifi.cloud.network.CloudApiManager;
import com.branera.amplifi.cloud.tone.upload.UploadToneResponse;
import com.branera.amplifi.cloud.tones.Tone;
import com.branera.amplifi.credentials.Line6Authenticator;
import com.branera.amplifi.device.data.Database;
import com.branera.amplifi.device.data.ToneDB;
import com.branera.amplifi.device.data.TonesContentProvider;
import com.branera.amplifi.device.data.helpers.ProductSpecificToneAddBuilder;
import com.branera.amplifi.device.data.helpers.ProductSpecificToneUpdateBuilder;
import com.branera.amplifi.helpers.MainThreadBus;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;
import roboguice.RoboGuice;

/**
 * Syncs one account's tone database (the account name is the user name) with the cloud: first
 * the local changes are sent by their sync op (added tones uploaded, changed ones updated,
 * deleted ones deleted in the cloud and then removed), then the user's cloud tones and favourites
 * are brought down: unknown ones inserted, newer revisions of unchanged rows taken over. A token
 * the cloud refuses ends the sync with an InvalidTokenEvent.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

    private static final String TAG = SyncAdapter.class.getSimpleName();

    /**
     * Filled by RoboGuice in the constructor; in this class it serves only to report a refused
     * token.
     */
    @Inject
    private MainThreadBus bus;

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        // SyncService creates the adapter with new, so its @Inject fields are filled here by hand;
        // without this call bus stays null.
        RoboGuice.injectMembers(context, this);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
                              SyncResult syncResult) {
        String userName = account.name;
        // peekAuthToken returns the cached token, or null when none is stored, and never asks the
        // user for credentials.
        String token = android.accounts.AccountManager.get(getContext())
                .peekAuthToken(account, Line6Authenticator.MY_LINE_6_ACCOUNT_TOKEN);
        // A fresh manager for each sync, built from the adapter's context.
        CloudApiManager cloudApiManager = new CloudApiManager(getContext());
        Log.d(TAG, "Sync of " + userName);

        try {
            // Sending first matters. It stores each sent row's new cloud id and revision and
            // clears its sync op. The receive steps then find the same revision and leave the row
            // alone instead of overwriting it with the older cloud copy.
            sendLocalChanges(provider, cloudApiManager, token, userName, syncResult);
            // Both fetched lists go through the same insert-or-update step. A tone that appears in
            // both is inserted by the first pass, then left alone by the second because its
            // revision is equal.
            receiveCloudTones(cloudApiManager.getMyTones(token, false), userName, syncResult);
            receiveCloudTones(cloudApiManager.getMyTones(token, true), userName, syncResult);
        } catch (RetrofitError e) {
            Log.w(TAG, "Sync failed: " + e.getMessage());
            if (InvalidTokenEvent.isCausedBy(e)) {
                // An auth failure counts as a hard error for the framework, while the I/O count
                // below is a soft error it may retry.
                syncResult.stats.numAuthExceptions++;
                bus.post(new InvalidTokenEvent());
            } else {
                syncResult.stats.numIoExceptions++;
            }
        } catch (RemoteException e) {
            Log.w(TAG, "Sync failed: " + e.getMessage());
            // A failed provider query or update is reported as a database error, which also counts
            // as a hard error.
            syncResult.databaseError = true;
        }
    }

    /**
     * A tone the cloud refuses is skipped (and tried again by the next sync); a refused token
     * stops the sync.
     */
    private void sendLocalChanges(ContentProviderClient provider, CloudApiManager cloudApiManager, String token,
                                  String userName, SyncResult syncResult) throws RemoteException {
        // The changed rows are read once up front; rows changed while the loop runs wait for the
        // next sync.
        for (ToneDB tone : getChangedTones(provider, userName)) {
            try {
                if (tone.getSyncOp() == SyncOp.DELETED) {
                    // Tone id 0 means the row never reached the cloud, so only the local row is
                    // removed.
                    if (tone.getToneId() != 0) {
                        deleteInCloud(cloudApiManager, token, tone.getToneId());
                    }
                    // The row is removed only after the cloud delete succeeded or found nothing.
                    // If deleteInCloud throws, the row keeps its DELETED op and is tried again
                    // next sync.
                    TonesContentProvider.deleteToneByRowId(getContext(), tone.getRowId(), userName);
                    syncResult.stats.numDeletes++;
                } else {
                    // ADDED and UPDATED rows both go through sendTone, which chooses between
                    // update and upload by the tone id.
                    UploadToneResponse response = sendTone(cloudApiManager, token, tone.getToneId(),
                            tone.getPresetBlob());
                    ProductSpecificToneUpdateBuilder builder = new ProductSpecificToneUpdateBuilder();
                    // Storing the returned id and revision ties the row to its cloud copy, so the
                    // next change is sent as an update, not a second upload.
                    builder.setCloudIds(response.getId(), response.getRevision());
                    builder.setSyncOp(SyncOp.NONE);
                    TonesContentProvider.updateToneByRowId(getContext(), tone.getRowId(),
                            builder.getContentValues(), userName);
                    syncResult.stats.numUpdates++;
                }
            } catch (RetrofitError e) {
                // A refused token would fail every remaining tone as well, so it is rethrown to
                // end the sync. Any other refusal only skips this tone, whose op stays set.
                if (InvalidTokenEvent.isCausedBy(e)) {
                    throw e;
                }
                Log.w(TAG, "Tone " + tone.getRowId() + " not synced: " + e.getMessage());
                syncResult.stats.numSkippedEntries++;
            } catch (UnsupportedEncodingException e) {
                Log.w(TAG, "Tone " + tone.getRowId() + " not synced: " + e.getMessage());
                syncResult.stats.numSkippedEntries++;
            }
        }
    }

    /**
     * A tone the cloud does not hold as the user's (HTTP 404: fetched from tone search, or
     * deleted elsewhere) has nothing left to delete there.
     */
    private static void deleteInCloud(CloudApiManager cloudApiManager, String token, int toneId) {
        try {
            // A 404 is swallowed so the caller can still remove the local row; any other failure,
            // 401 included, propagates to sendLocalChanges.
            cloudApiManager.deleteTone(token, toneId);
        } catch (RetrofitError e) {
            if (!isNotFound(e)) {
                throw e;
            }
        }
    }

    /**
     * Sends an added or changed tone: one without a cloud id is new to the cloud, and so is one
     * the cloud does not hold as the user's (HTTP 404: fetched from tone search, or deleted
     * elsewhere), which is uploaded as the user's own.
     */
    public static UploadToneResponse sendTone(CloudApiManager cloudApiManager, String token, int toneId,
                                              byte[] presetBlob) throws UnsupportedEncodingException {
        // Only a positive id is a cloud tone; 0, never uploaded, goes straight to upload.
        if (toneId > 0) {
            try {
                return cloudApiManager.updateTone(token, toneId, presetBlob);
            } catch (RetrofitError e) {
                // On a 404 the code falls through to upload, which creates a new cloud tone. E.g.
                // a row holding id 42 that the user does not own comes back with a fresh id and
                // revision 1, which the caller stores.
                if (!isNotFound(e)) {
                    throw e;
                }
            }
        }
        return cloudApiManager.uploadTone(token, presetBlob);
    }

    private static boolean isNotFound(RetrofitError e) {
        // No response means the request never got an answer, which is not treated as a 404.
        return e.getResponse() != null && e.getResponse().getStatus() == HttpURLConnection.HTTP_NOT_FOUND;
    }

    /**
     * All rows with a pending sync op, deleted ones included.
     */
    private List<ToneDB> getChangedTones(ContentProviderClient provider, String userName) throws RemoteException {
        // Tone rows are addressed per user by appending the user name to the provider's content
        // URI.
        Uri tonesUri = TonesContentProvider.CONTENT_URI.buildUpon().appendPath(userName).build();
        // Matches every row whose stored ordinal differs from NONE's 0, so ADDED, UPDATED and
        // DELETED rows all come back.
        Cursor cursor = provider.query(tonesUri, Database.getSimpleTonesProjection(), Database.DB_SYNC_OP + " != ?",
                new String[]{String.valueOf(SyncOp.NONE.ordinal())}, null);
        List<ToneDB> tones = new ArrayList<ToneDB>();
        while (cursor.moveToNext()) {
            tones.add(Database.createFromCursor(cursor));
        }
        cursor.close();
        return tones;
    }

    /**
     * Rows with local changes keep them; they were sent before and are in step after the next
     * sync.
     */
    private void receiveCloudTones(List<Tone> cloudTones, String userName, SyncResult syncResult) {
        // A null list, meaning the answer had no data, is skipped; an empty list changes nothing
        // either.
        if (cloudTones == null) {
            return;
        }
        for (Tone tone : cloudTones) {
            // Rows are matched by cloud id among this user's rows, so a known cloud tone updates
            // its row instead of adding another.
            ToneDB local = TonesContentProvider.getToneDBByRemoteId(getContext(), tone.getId(), userName);
            if (local == null) {
                ProductSpecificToneAddBuilder builder = new ProductSpecificToneAddBuilder();
                builder.initFromTone(tone);
                TonesContentProvider.insertTone(getContext(), builder.getContentValues(), userName);
                syncResult.stats.numInserts++;
            } else if (local.getSyncOp() == SyncOp.NONE && tone.getRevision() > local.getRevisionId()) {
                ProductSpecificToneUpdateBuilder builder = new ProductSpecificToneUpdateBuilder();
                builder.initFromTone(tone);
                builder.markToneAsHD(tone.isHDTone());
                TonesContentProvider.updateToneByRowId(getContext(), local.getRowId(), builder.getContentValues(),
                        userName);
                syncResult.stats.numUpdates++;
            }
        }
    }
}
