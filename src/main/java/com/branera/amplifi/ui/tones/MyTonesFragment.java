/*
 * Lists the signed-in user's stored tones through a CursorLoader, which is restarted with new
 * arguments whenever the search text or the favourites box changes. A tap either loads a tone or,
 * in multiple-choice mode, toggles its selection; the arrow opens the tone in the editor instead.
 * Delete and copy only change rows in TonesContentProvider, mark them with a sync op and then
 * reload the list, leaving the cloud work to the next sync. The loaded tone's highlight is
 * refreshed by notifying the adapter after a tap and on resume.
 */
package com.branera.amplifi.ui.tones;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Inject;
import com.branera.amplifi.R;
import com.branera.amplifi.cloud.sync.SyncOp;
import com.branera.amplifi.credentials.AccountManager;
import com.branera.amplifi.device.EditorBuffer;
import com.branera.amplifi.device.data.Database;
import com.branera.amplifi.device.data.ToneDB;
import com.branera.amplifi.device.data.TonesContentProvider;
import com.branera.amplifi.device.data.helpers.ProductSpecificToneUpdateBuilder;
import com.branera.amplifi.ui.MainActivity;
import com.branera.amplifi.ui.base.AnalyticsRoboFragment;

import java.nio.charset.Charset;
import java.util.List;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * The stored user's tones: own tones or favourites, filtered by the search text. A tap loads the
 * tone into the buffer (and the amp), the arrow opens it in the editor. In selection mode taps
 * select rows, which can then be deleted (marked for the next sync) or copied.
 */
public class MyTonesFragment extends AnalyticsRoboFragment {

    private static final int TONES_LOADER_ID = 61;
    private static final String ARG_FAVOURITES = "favourites";
    private static final String ARG_SEARCH_MASK = "searchMask";
    /**
     * Used both to decode and to re-encode preset blobs, so a copy's JSON keeps the same encoding.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    @Inject
    private EditorBuffer editorBuffer;

    private ProductSpecificTonesAdapter adapter;
    private ListView tonesList;
    private TextView emptyText;
    private EditText searchText;
    private CheckBox favouritesCheckBox;
    private View selectionActions;
    private View selectButton;

    @Override
    protected String getAnalyticsScreenName() {
        return "My Tones";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_tones_fragment, container, false);
        getActivity().setTitle(R.string.title_my_tones);
        tonesList = (ListView) view.findViewById(R.id.lv_my_tones);
        emptyText = (TextView) view.findViewById(R.id.tv_my_tones_empty);
        searchText = (EditText) view.findViewById(R.id.et_my_tones_search);
        favouritesCheckBox = (CheckBox) view.findViewById(R.id.cb_favourites);
        selectionActions = view.findViewById(R.id.ll_selection_actions);
        selectButton = view.findViewById(R.id.btn_select);

        adapter = new ProductSpecificTonesAdapter(getActivity());
        adapter.setOnArrowItemClickListener(new TonesAdapter.OnArrowItemClickListener() {
            @Override
            public void onArrowItemClicked(int position) {
                ToneDB tone = adapter.getItem(position);
                ((MainActivity) getActivity()).openEditorWithTone(tone.getPresetBlob(), tone.getRowId());
            }
        });
        tonesList.setAdapter(adapter);
        tonesList.setEmptyView(emptyText);
        tonesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list's choice mode is the selection-mode flag that setSelectionMode sets.
                if (tonesList.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
                    adapter.toggleSelection(position);
                } else {
                    ToneDB tone = adapter.getItem(position);
                    // The row id is passed along so the buffer knows which My Tones row it holds.
                    editorBuffer.loadPresetBlob(tone.getPresetBlob(), tone.getRowId());
                    ((MainActivity) getActivity()).shouldChangeActionBarColor();
                    // Moves the highlight to the loaded tone.
                    adapter.notifyDataSetChanged();
                }
            }
        });

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit restarts the query, so typing "ab" runs one query for "a" and one for
                // "ab".
                reloadTones();
            }
        });
        favouritesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                reloadTones();
            }
        });

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectionMode(true);
            }
        });
        view.findViewById(R.id.btn_cancel_selection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectionMode(false);
            }
        });
        view.findViewById(R.id.btn_delete_tones).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSelectedTones();
            }
        });
        view.findViewById(R.id.btn_copy_tones).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copySelectedTones();
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first query uses the current search text and check box; later changes go through
        // reloadTones.
        getLoaderManager().initLoader(TONES_LOADER_ID, loaderArgs(), tonesLoaderCallbacks);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The loaded tone may have changed elsewhere (editor, tone search).
        adapter.notifyDataSetChanged();
    }

    private Bundle loaderArgs() {
        Bundle args = new Bundle();
        args.putBoolean(ARG_FAVOURITES, favouritesCheckBox.isChecked());
        String mask = searchText.getText().toString().trim();
        // Blank or spaces-only text becomes null rather than an empty mask, so "  " searches the
        // same as no text.
        args.putString(ARG_SEARCH_MASK, mask.length() > 0 ? mask : null);
        return args;
    }

    private void reloadTones() {
        // restartLoader discards the old loader and its cursor; initLoader would keep the old
        // arguments.
        getLoaderManager().restartLoader(TONES_LOADER_ID, loaderArgs(), tonesLoaderCallbacks);
    }

    private void setSelectionMode(boolean selecting) {
        tonesList.setChoiceMode(selecting ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
        selectionActions.setVisibility(selecting ? View.VISIBLE : View.GONE);
        selectButton.setEnabled(!selecting);
        // The selection is cleared both when entering and when leaving, so no rows stay selected
        // across modes.
        adapter.clearSelection();
    }

    private String getUserName() {
        // Precondition: AccountManager has user data for the activity.
        return AccountManager.getUserData(getActivity()).getUsername();
    }

    /**
     * Selected tones are hidden at once and deleted from the cloud (and then from the database)
     * by the next sync.
     */
    private void deleteSelectedTones() {
        List<ToneDB> selected = adapter.getSelectedTones();
        if (selected.isEmpty()) {
            Crouton.makeText(getActivity(), R.string.my_tones_nothing_selected, Style.INFO).show();
            return;
        }
        // One builder serves all rows and sets only the sync op, so the rest of each row is kept
        // until the sync removes it.
        ProductSpecificToneUpdateBuilder deleted = new ProductSpecificToneUpdateBuilder();
        deleted.setSyncOp(SyncOp.DELETED);
        for (ToneDB tone : selected) {
            TonesContentProvider.updateToneByRowId(getActivity(), tone.getRowId(), deleted.getContentValues(),
                    getUserName());
        }
        // Leaving selection mode clears the selection before the reload changes the positions.
        setSelectionMode(false);
        reloadTones();
    }

    /**
     * Each selected tone gets a copy named "<name> copy" (in the preset's meta too) that the next
     * sync uploads as a new tone.
     */
    private void copySelectedTones() {
        List<ToneDB> selected = adapter.getSelectedTones();
        if (selected.isEmpty()) {
            Crouton.makeText(getActivity(), R.string.my_tones_nothing_selected, Style.INFO).show();
            return;
        }
        for (ToneDB tone : selected) {
            // The name comes from a string resource that takes the original name as its argument.
            String copyName = getString(R.string.my_tones_copy_name, tone.getMetaName());
            // copyToneForCollision returns the new row's id, which the update below changes.
            long copyRowId = TonesContentProvider.copyToneForCollision(getActivity(), tone.getRowId(), copyName,
                    renamePreset(tone.getPresetBlob(), copyName), getUserName());

            // The copy must not point at the original's cloud tone.
            ProductSpecificToneUpdateBuilder copy = new ProductSpecificToneUpdateBuilder();
            copy.setCloudIds(0, 1);
            copy.setSyncOp(SyncOp.ADDED);
            // The copy's modified date is now, in milliseconds written as a string.
            copy.getContentValues().put(Database.DB_TONE_META_DATE_MODIFIED,
                    String.valueOf(System.currentTimeMillis()));
            TonesContentProvider.updateToneByRowId(getActivity(), copyRowId, copy.getContentValues(), getUserName());
        }
        setSelectionMode(false);
        reloadTones();
    }

    private static byte[] renamePreset(byte[] presetBlob, String name) {
        // The blob must be UTF-8 JSON with a "meta" object; other content makes parsing or the
        // lookup fail.
        JsonObject preset = new JsonParser().parse(new String(presetBlob, UTF_8)).getAsJsonObject();
        preset.getAsJsonObject("meta").addProperty("name", name);
        return preset.toString().getBytes(UTF_8);
    }

    private final LoaderManager.LoaderCallbacks<Cursor> tonesLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The user name is read when each loader is created; the other values come from
            // loaderArgs.
            return new TonesCursorLoader(getActivity(), args.getBoolean(ARG_FAVOURITES),
                    args.getString(ARG_SEARCH_MASK), getUserName());
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            adapter.swapCursor(cursor);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // The adapter gives up the cursor before the loader closes it.
            adapter.swapCursor(null);
        }
    };

    /**
     * Queries TonesContentProvider.getTones off the UI thread and reloads when the provider
     * reports a change of the user's tones (for example an insert by the sync).
     */
    private static class TonesCursorLoader extends CursorLoader {

        private final boolean onlyFavourites;
        private final String searchMask;
        private final String userName;
        private final ForceLoadContentObserver observer = new ForceLoadContentObserver();

        TonesCursorLoader(Context context, boolean onlyFavourites, String searchMask, String userName) {
            super(context);
            this.onlyFavourites = onlyFavourites;
            this.searchMask = searchMask;
            this.userName = userName;
        }

        @Override
        public Cursor loadInBackground() {
            Cursor tones = TonesContentProvider.getTones(getContext(), onlyFavourites, searchMask, userName);
            // Fills the cursor window here, off the UI thread.
            tones.getCount();
            // The observer forces a new load, and with it a new onLoadFinished, when the cursor's
            // content changes.
            tones.registerContentObserver(observer);
            return tones;
        }
    }
}
