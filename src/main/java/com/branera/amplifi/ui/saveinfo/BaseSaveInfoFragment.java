/*
 * Edits the current tone's meta in a form, saves the tone to My Tones and then uploads it.
 * showPreset fills the form from the editor buffer. When a song id argument is given, loadSong
 * also reads that song in the background and puts some of its values into the form. Pressing save
 * copies the trimmed form into the buffer before the subclass's action runs, and that action ends,
 * directly or through the save-as dialog, in startUploadToneLoader. The loader stores the buffer's
 * blob and meta in a row and sends it to the cloud; its result picks the message, and any saved
 * outcome returns to the editor.
 */
package com.branera.amplifi.ui.saveinfo;

import static com.branera.amplifi.loaders.SaveFillMetaData.META_KEYS;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.inject.Inject;
import com.branera.amplifi.R;
import com.branera.amplifi.cloud.network.CloudApiManager;
import com.branera.amplifi.cloud.sync.SyncAdapter;
import com.branera.amplifi.cloud.sync.SyncOp;
import com.branera.amplifi.cloud.tone.upload.UploadToneResponse;
import com.branera.amplifi.credentials.AccountManager;
import com.branera.amplifi.credentials.UserData;
import com.branera.amplifi.device.EditorBuffer;
import com.branera.amplifi.device.data.ToneDB;
import com.branera.amplifi.device.data.TonesContentProvider;
import com.branera.amplifi.device.data.helpers.ProductSpecificToneAddBuilder;
import com.branera.amplifi.device.data.helpers.ProductSpecificToneUpdateBuilder;
import com.branera.amplifi.device.events.DevicePresetChangeEvent;
import com.branera.amplifi.helpers.MainThreadBus;
import com.branera.amplifi.loaders.SaveFillMetaData;
import com.branera.amplifi.music.MusicManager;
import com.branera.amplifi.music.Song;
import com.branera.amplifi.ui.drawer.DrawerActivityInterface;
import com.branera.amplifi.ui.editor.EditorFragment;
import com.branera.amplifi.ui.editor.events.PresetChangedEvent;
import com.branera.amplifi.ui.editor.events.PresetMetaChangeEvent;
import com.branera.amplifi.ui.editor.events.PresetParameterChangeEvent;

import java.io.UnsupportedEncodingException;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import retrofit.RetrofitError;
import roboguice.content.RoboAsyncTaskLoader;
import roboguice.fragment.RoboFragment;

/**
 * Form for the tone's meta (name, song, style, sub-style, notes, band, guitarist, author), filled
 * from the buffer and, with a SONG_DB_ID argument, from the song that was playing when the editor
 * opened. Save writes the form to the buffer's meta, then the subclass's saveToMyTonesAction picks
 * the way the tone is stored in My Tones and uploaded; afterwards the editor is shown again.
 */
public abstract class BaseSaveInfoFragment extends RoboFragment {

    /**
     * Log tag, also used by SaveToneLoader when an upload fails.
     */
    public static final String TAG = BaseSaveInfoFragment.class.getSimpleName();
    private static final String ARG_SONG_DB_ID = "SONG_DB_ID";
    /**
     * Id of the save loader in this fragment's LoaderManager; restartLoader and destroyLoader both
     * use it.
     */
    private static final int SAVE_TONE_LOADER_ID = 31;

    @Inject
    protected EditorBuffer editorBuffer;

    @Inject
    private MainThreadBus bus;

    @Inject
    private MusicManager musicManager;

    /** The My Tones row the buffer was loaded from, or null. */
    protected ToneDB localToneDB;
    /**
     * Set in onAttach and used as the context for dialogs, messages, account lookups and database
     * lookups.
     */
    protected Activity activity;

    /** One field per META_KEYS entry, in that order. */
    private final EditText[] metaFields = new EditText[META_KEYS.length];
    private TextView hdToneView;
    private View progressView;
    /** The song the tone is linked to, or null. */
    private Song song;
    /** Set by the save-as dialog: the tone goes into a new row even if one is loaded. */
    private boolean saveAsNewTone;

    /**
     * Validates and stores the tone, choosing among showSaveAsDialog, startUploadToneLoader and
     * fillMissingToneMetaFromValues.
     */
    protected abstract void saveToMyTonesAction();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.save_info_fragment, container, false);
        // The ids must stay in META_KEYS order: index 0 is the name, 1 the song, 2 the style, 5
        // the band and 7 the author, and fillMissingToneMetaFromValues and loadSong rely on these
        // indexes. writeFormToBuffer passes exactly eight values, so the code needs META_KEYS to
        // hold these eight keys in this order.
        int[] fieldIds = {R.id.et_tone_name, R.id.et_song, R.id.et_style, R.id.et_substyle, R.id.et_notes,
                R.id.et_band, R.id.et_guitarist, R.id.et_author};
        for (int i = 0; i < fieldIds.length; i++) {
            metaFields[i] = (EditText) view.findViewById(fieldIds[i]);
        }
        hdToneView = (TextView) view.findViewById(R.id.tv_hd_tone);
        progressView = view.findViewById(R.id.v_save_progress);
        view.findViewById(R.id.bt_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The form is written into the buffer first, because the save path validates and
                // stores what the buffer holds, not the fields.
                writeFormToBuffer();
                saveToMyTonesAction();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showPreset();
        // Without arguments, or without the key, the id is -1 and no song is linked; for example
        // SONG_DB_ID 42 starts loadSong(42).
        long songDbId = getArguments() != null ? getArguments().getLong(ARG_SONG_DB_ID, -1) : -1;
        if (songDbId != -1) {
            loadSong(songDbId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only from onResume to onPause, so bus events reach the form only while it is
        // resumed and never after its views are gone.
        bus.register(this);
    }

    @Override
    public void onPause() {
        bus.unregister(this);
        super.onPause();
    }

    public void onDirtyPresetEvent(PresetMetaChangeEvent dirtyPresetEvent) {
        // The title follows the buffer's name meta, not the form's field.
        activity.setTitle(editorBuffer.getMetaValue("name"));
    }

    /**
     * A model change can make the tone HD or not.
     */
    public void onDirtyPresetEvent(PresetParameterChangeEvent dirtyPresetEvent) {
        hdToneView.setVisibility(editorBuffer.isHDPreset() ? View.VISIBLE : View.GONE);
    }

    /**
     * The amp switched presets; the form waits for the new preset.
     */
    public void onDevicePresetChanged(DevicePresetChangeEvent devicePresetChangeEvent) {
        // Shown until onPresetChanged refills the form; the same view also marks a running save.
        progressView.setVisibility(View.VISIBLE);
    }

    public void onPresetChanged(PresetChangedEvent presetChangedEvent) {
        // Refilling from the buffer replaces any unsaved text in the form with the new preset's
        // meta.
        showPreset();
        progressView.setVisibility(View.GONE);
    }

    /**
     * Asks for the name of the new tone; a preset loaded from the amp is saved to My Tones as a new
     * tone.
     */
    protected void showSaveAsDialog() {
        final EditText nameEditText = new EditText(activity);
        // The dialog starts with the current name from the form, not from the buffer.
        nameEditText.setText(metaFields[0].getText());
        new AlertDialog.Builder(activity, R.style.alertDialog)
                .setTitle(R.string.save_info_save_as_title)
                .setView(nameEditText)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen name goes back into the form first, so writeFormToBuffer
                        // carries it into the buffer, which getValidationStatusForSaving then
                        // checks.
                        metaFields[0].setText(nameEditText.getText());
                        writeFormToBuffer();
                        String status = editorBuffer.getValidationStatusForSaving(activity);
                        // Only the exact status "OK" lets the save go on; any other status text is
                        // shown as the alert and nothing is stored.
                        if (!"OK".equals(status)) {
                            Crouton.makeText(activity, status, Style.ALERT).show();
                            return;
                        }
                        // Set before startUploadToneLoader so it asks for a new row even when a My
                        // Tones row is loaded; onLoadFinished clears it again.
                        saveAsNewTone = true;
                        fillMissingToneMetaFromValues();
                        startUploadToneLoader(false);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Stores the buffer's tone in My Tones (the loaded row, or a new row) and uploads it.
     *
     * @param isNonHD true to keep the tone marked as not HD
     */
    protected void startUploadToneLoader(boolean isNonHD) {
        Bundle args = new Bundle();
        args.putBoolean("isNonHD", isNonHD);
        // -1 means no existing row, and SaveToneLoader inserts whenever its lookup finds no row.
        // Example: with loaded row 12, a plain save passes 12, while the same save after the
        // save-as dialog passes -1.
        args.putLong("rowId", saveAsNewTone || localToneDB == null ? -1 : localToneDB.getRowId());
        progressView.setVisibility(View.VISIBLE);
        // restartLoader drops any earlier save loader with this id, so every press runs a new save
        // with these arguments instead of getting an old result.
        getLoaderManager().restartLoader(SAVE_TONE_LOADER_ID, args, saveToneLoaderCallbacks);
    }

    /**
     * Fills empty meta from what is known besides the form: the author is the signed-in user, and
     * song, band and style come from the linked song. The filled values go to the form and the
     * buffer.
     */
    protected void fillMissingToneMetaFromValues() {
        // The author comes only from a signed-in, non-anonymous user; with no user data, or with
        // an anonymous user, the field stays as typed.
        UserData userData = AccountManager.getUserData(activity);
        fillIfEmpty(7, userData != null && !userData.isAnonymous() ? userData.getUsername() : null);
        // Only fields the user left blank are filled, so typed values always win. For example, a
        // band of "  " becomes the song's artist, while a band of "X" stays.
        if (song != null) {
            fillIfEmpty(1, song.getTitle());
            fillIfEmpty(5, song.getArtist());
            fillIfEmpty(2, song.getGenre());
        }
        // Written again because the buffer still holds the form as it was before the fill.
        writeFormToBuffer();
    }

    private void fillIfEmpty(int field, String value) {
        // A null value never changes the field, and a field holding only spaces counts as empty.
        if (value != null && metaFields[field].getText().toString().trim().isEmpty()) {
            metaFields[field].setText(value);
        }
    }

    private void writeFormToBuffer() {
        String[] v = new String[META_KEYS.length];
        for (int i = 0; i < v.length; i++) {
            // Values are trimmed, so "  Lead  " is stored as "Lead" and blank fields become empty
            // strings.
            v[i] = metaFields[i].getText().toString().trim();
        }
        editorBuffer.setMetaAsync(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7]);
    }

    /**
     * Fills the form from the buffer's meta and looks up the loaded My Tones row.
     */
    private void showPreset() {
        for (int i = 0; i < META_KEYS.length; i++) {
            // Each field gets the buffer's value for its META_KEYS entry, overwriting whatever the
            // form held.
            metaFields[i].setText(editorBuffer.getMetaValue(META_KEYS[i]));
        }
        hdToneView.setVisibility(editorBuffer.isHDPreset() ? View.VISIBLE : View.GONE);
        UserData userData = AccountManager.getUserData(activity);
        // Without user data no row is looked up and localToneDB is null, so startUploadToneLoader
        // asks for a new row. Otherwise the lookup uses the buffer's loaded row id together with
        // the user name.
        localToneDB = userData == null ? null
                : TonesContentProvider.getToneDBByRowId(activity, editorBuffer.getLoadedToneRowid(), userData.getUsername());
    }

    /**
     * Reads the song off the UI thread and links the tone to it: song, band and style are taken
     * from it when it has them.
     */
    private void loadSong(final long songDbId) {
        new AsyncTask<Void, Void, Song>() {
            @Override
            protected Song doInBackground(Void... params) {
                // Runs on a background thread; the result is handed to onPostExecute on the UI
                // thread.
                return musicManager.getSong(songDbId);
            }

            @Override
            protected void onPostExecute(Song result) {
                // The fragment may have been removed while the song was read. In that case, or
                // when no song is found, nothing changes and no song is linked.
                if (result != null && isAdded()) {
                    song = result;
                    // Unlike fillMissingToneMetaFromValues, this overwrites the song and band
                    // fields; the style is kept when the song has no genre.
                    metaFields[1].setText(result.getTitle());
                    metaFields[5].setText(result.getArtist());
                    if (result.getGenre() != null) {
                        metaFields[2].setText(result.getGenre());
                    }
                }
            }
        }.execute();
    }

    private final LoaderManager.LoaderCallbacks<Integer> saveToneLoaderCallbacks = new LoaderManager.LoaderCallbacks<Integer>() {
        @Override
        public Loader<Integer> onCreateLoader(int id, Bundle args) {
            // The user data is read when the loader is created; the row id and the HD flag come
            // from the arguments built in startUploadToneLoader.
            return new SaveToneLoader(activity, AccountManager.getUserData(activity), args.getLong("rowId"),
                    args.getBoolean("isNonHD"));
        }

        @Override
        public void onLoadFinished(Loader<Integer> loader, Integer result) {
            // Once the fragment is detached, the views and messages are skipped.
            if (!isAdded()) {
                return;
            }
            // Destroying the loader drops its cached result, so onStartLoading cannot deliver it
            // again later and repeat the message and the switch to the editor.
            getLoaderManager().destroyLoader(loader.getId());
            progressView.setVisibility(View.GONE);
            // Cleared on every outcome, so the next save goes to the loaded row again unless the
            // dialog sets it.
            saveAsNewTone = false;
            // A result of not saved keeps the user on the form. Both saved outcomes return to the
            // editor, with a message that tells whether the upload worked.
            if (result == SaveToneLoader.NOT_SAVED) {
                Crouton.makeText(activity, getString(R.string.save_info_not_saved), Style.ALERT).show();
                return;
            }
            Crouton.makeText(activity, getString(result == SaveToneLoader.SAVED_AND_UPLOADED
                    ? R.string.save_info_saved : R.string.save_info_saved_not_uploaded), Style.INFO).show();
            ((DrawerActivityInterface) activity).changeFragment(new EditorFragment(), false);
        }

        @Override
        public void onLoaderReset(Loader<Integer> loader) {
        }
    };

    /**
     * Writes the buffer's tone into a My Tones row, then uploads it. A tone the cloud does not
     * hold as the user's yet is uploaded, a known one updated. When the upload fails the row keeps
     * its sync op, so the next sync sends it.
     */
    static class SaveToneLoader extends RoboAsyncTaskLoader<Integer> {

        /**
         * Results of loadInBackground: not stored, stored but not sent to the cloud, or stored and
         * sent.
         */
        static final int NOT_SAVED = 0;
        static final int SAVED_NOT_UPLOADED = 1;
        static final int SAVED_AND_UPLOADED = 2;

        @Inject
        private EditorBuffer editorBuffer;
        private final UserData userData;
        private final long rowId;
        private final boolean isNonHD;
        /**
         * The cached outcome; null until loadInBackground has finished once.
         */
        private Integer result;

        SaveToneLoader(Context context, UserData userData, long rowId, boolean isNonHD) {
            super(context);
            this.userData = userData;
            this.rowId = rowId;
            this.isNonHD = isNonHD;
        }

        @Override
        public Integer loadInBackground() {
            Context context = getContext();
            String userName = userData.getUsername();
            // Blob and meta are read from the buffer at load time, after the form has been written
            // into it.
            byte[] presetBlob = editorBuffer.getPresetBlob();
            String[] m = SaveFillMetaData.readMeta(editorBuffer);
            long now = System.currentTimeMillis();

            // A row id with no matching row for this user leads to an insert.
            ToneDB stored = TonesContentProvider.getToneDBByRowId(context, rowId, userName);
            long savedRowId;
            // Stays 0 for a new row, and sendTone receives it as the cloud id; for a stored row it
            // is the row's cloud tone id.
            int cloudToneId = 0;
            if (stored == null) {
                ProductSpecificToneAddBuilder addBuilder = new ProductSpecificToneAddBuilder();
                addBuilder.init(m[0], m[1], m[2], m[3], m[4], m[5], m[6], m[7], now, presetBlob);
                savedRowId = TonesContentProvider.insertTone(context, addBuilder.getContentValues(), userName);
                // -1 from insertTone means the row was not written; the result is cached and
                // returned.
                if (savedRowId == -1) {
                    return result = NOT_SAVED;
                }
            } else {
                savedRowId = stored.getRowId();
                cloudToneId = stored.getToneId();
                ProductSpecificToneUpdateBuilder updateBuilder = new ProductSpecificToneUpdateBuilder();
                updateBuilder.setMeta(m[0], m[1], m[2], m[3], m[4], m[5], m[6], m[7]);
                updateBuilder.setPresetBlob(presetBlob, now);
                // isNonHD true clears the HD mark, false sets it.
                updateBuilder.markToneAsHD(!isNonHD);
                // A row the cloud has never seen still has to be added, not updated.
                updateBuilder.setSyncOp(cloudToneId > 0 ? SyncOp.UPDATED : SyncOp.ADDED);
                // An update that touches no row counts as not saved.
                if (TonesContentProvider.updateToneByRowId(context, savedRowId, updateBuilder.getContentValues(), userName) < 1) {
                    return result = NOT_SAVED;
                }
            }

            // The buffer now is this row: My Tones marks it as the loaded tone.
            editorBuffer.markSavedAsTone(savedRowId);

            // The upload runs only after the row is stored, so a failure here still leaves the
            // tone in My Tones.
            try {
                UploadToneResponse response = SyncAdapter.sendTone(new CloudApiManager(context),
                        userData.getToken(), cloudToneId, presetBlob);
                ProductSpecificToneUpdateBuilder uploaded = new ProductSpecificToneUpdateBuilder();
                // The cloud's id and revision are written to the row and the sync op is cleared,
                // so the next sync has nothing to send for this row.
                uploaded.setCloudIds(response.getId(), response.getRevision());
                uploaded.setSyncOp(SyncOp.NONE);
                TonesContentProvider.updateToneByRowId(context, savedRowId, uploaded.getContentValues(), userName);
                result = SAVED_AND_UPLOADED;
            } catch (RetrofitError | UnsupportedEncodingException e) {
                Log.w(TAG, "Tone saved but not uploaded", e);
                result = SAVED_NOT_UPLOADED;
            }
            return result;
        }

        @Override
        protected void onStartLoading() {
            // A cached result is delivered again at once when the loader starts again; only the
            // first start runs the work.
            if (result != null) {
                deliverResult(result);
            } else {
                forceLoad();
            }
        }
    }
}
