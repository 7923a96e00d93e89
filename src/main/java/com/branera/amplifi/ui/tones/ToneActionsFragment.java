/*
 * Lists tones returned by cloud queries and lets the user rate them or fetch them into My Tones. A
 * query passed to requestTones runs on a plain thread and comes back as a
 * TonesSearchResponseEvent, which searchResponse copies into the list behind the adapter. Fetching
 * and rating go through two LoaderManager loaders whose callbacks report the outcome and then
 * destroy the loader. searchDim, waitingForToneToDownload and latestToneId are shared by these
 * paths: the dim stays up while a download is pending, and latestToneId decides what openEditor
 * opens. The bus is registered only between onResume and onPause, so events posted outside that
 * window do not reach searchResponse.
 */
package com.branera.amplifi.ui.tones;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.google.inject.Inject;
import com.branera.amplifi.R;
import com.branera.amplifi.cloud.InvalidTokenEvent;
import com.branera.amplifi.cloud.network.CloudApiManager;
import com.branera.amplifi.cloud.sync.SyncOp;
import com.branera.amplifi.cloud.tone.rate.ToneRatingResponse;
import com.branera.amplifi.cloud.tones.Tone;
import com.branera.amplifi.cloud.tones.TonesResponse;
import com.branera.amplifi.cloud.tones.TonesSearchResponseEvent;
import com.branera.amplifi.credentials.AccountManager;
import com.branera.amplifi.device.data.ToneDB;
import com.branera.amplifi.device.data.TonesContentProvider;
import com.branera.amplifi.device.data.helpers.ProductSpecificToneAddBuilder;
import com.branera.amplifi.helpers.MainThreadBus;
import com.branera.amplifi.ui.MainActivity;
import com.branera.amplifi.ui.base.AnalyticsRoboFragment;

import java.util.ArrayList;
import java.util.List;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;
import retrofit.RetrofitError;

/**
 * Base of the screens listing cloud tones (tone search, now playing). A subclass starts a
 * request with requestTones; the answer comes back on the bus as a TonesSearchResponseEvent and
 * fills the list, whose rows setUpCommonControls binds. From a row the user rates the tone
 * (restartRateToneLoader) or fetches it into My Tones (restartGetToneLoader) and then opens it
 * (openEditor).
 *
 * The subclass layout includes layout/tone_results (lv_tones, tv_no_tones, v_search_dim).
 */
public abstract class ToneActionsFragment extends AnalyticsRoboFragment {

    private static final String TAG = ToneActionsFragment.class.getSimpleName();

    /**
     * These are loader ids within this fragment's LoaderManager; they must differ so that
     * restartLoader for a rating never replaces a running download, or the reverse.
     */
    private static final int GET_TONE_LOADER_ID = 71;
    private static final int RATE_TONE_LOADER_ID = 72;
    private static final String ARG_TONE_ID = "toneId";
    private static final String ARG_STARS = "stars";

    /**
     * A cloud query run off the UI thread.
     */
    protected interface TonesRequest {
        TonesResponse run(CloudApiManager cloudApiManager, String token);
    }

    @Inject
    protected MainThreadBus bus;

    /**
     * Cloud id of the tone last fetched (or found) in My Tones, -1 for none. A second tap on its
     * arrow opens it.
     */
    protected long latestToneId = -1L;

    /**
     * True while a tone download is pending. searchResponse then leaves searchDim up,
     * onViewCreated shows it again for a rebuilt view, and the get-tone callback clears it.
     */
    protected boolean waitingForToneToDownload;

    /**
     * Covers the list while a request runs.
     */
    protected View searchDim;

    private View noTonesText;
    /**
     * Backing list of the adapter, replaced only by searchResponse; findTone looks tones up here,
     * so a download can start only for a tone of the current answer.
     */
    private final List<Tone> tones = new ArrayList<Tone>();
    private final BaseAdapter tonesAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return tones.size();
        }

        @Override
        public Tone getItem(int position) {
            return tones.get(position);
        }

        @Override
        public long getItemId(int position) {
            return tones.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so a reused row still carries the previous tone's state and
            // setUpCommonControls has to reset every control it sets.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.tone_search_row, parent, false);
            }
            return setUpCommonControls(convertView, getItem(position));
        }
    };

    /**
     * Fills one row of the list with the tone and its listeners.
     */
    protected abstract View setUpCommonControls(View convertView, Tone currentTone);

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView tonesList = (ListView) view.findViewById(R.id.lv_tones);
        tonesList.setAdapter(tonesAdapter);
        noTonesText = view.findViewById(R.id.tv_no_tones);
        searchDim = view.findViewById(R.id.v_search_dim);
        // A view rebuilt while a download is still pending keeps the list covered.
        searchDim.setVisibility(waitingForToneToDownload ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so results are received only while the fragment
        // is in the foreground.
        bus.register(this);
    }

    @Override
    public void onPause() {
        bus.unregister(this);
        super.onPause();
    }

    protected String getUserName() {
        return AccountManager.getUserData(getActivity()).getUsername();
    }

    /**
     * Runs the request on its own thread and posts its answer (no answer when it failed) as a
     * TonesSearchResponseEvent.
     */
    protected void requestTones(final TonesRequest request) {
        searchDim.setVisibility(View.VISIBLE);
        // The application context and token are taken here on the UI thread, before the thread
        // starts, because getActivity() returns null once the fragment is detached while the
        // request runs.
        final Context context = getActivity().getApplicationContext();
        final String token = AccountManager.getUserData(context).getToken();
        new Thread() {
            @Override
            public void run() {
                // Stays null when the request throws, so the event posted below then carries no
                // answer.
                TonesResponse response = null;
                try {
                    response = request.run(new CloudApiManager(context), token);
                } catch (RetrofitError e) {
                    Log.w(TAG, "Tone request failed: " + e.getMessage());
                    postIfInvalidToken(bus, e);
                }
                // Posted on success and on failure alike, so a failed request still reaches
                // searchResponse, which clears the dim and shows the failure message.
                bus.post(new TonesSearchResponseEvent(response));
            }
        }.start();
    }

    /**
     * Shows the tones of the answer. Subclasses re-declare it with @Subscribe.
     */
    public void searchResponse(TonesSearchResponseEvent searchResponse) {
        // A pending download owns the dim, so an answer that arrives mid-download leaves it shown
        // until the get-tone callback hides it.
        if (!waitingForToneToDownload) {
            searchDim.setVisibility(View.GONE);
        }
        tones.clear();
        // The list is replaced, not merged: an empty answer empties it and brings up tv_no_tones
        // below.
        tones.addAll(searchResponse.getTones());
        tonesAdapter.notifyDataSetChanged();
        noTonesText.setVisibility(tones.isEmpty() ? View.VISIBLE : View.GONE);
        if (!searchResponse.isSuccess()) {
            Crouton.makeText(getActivity(), R.string.tone_search_failed, Style.ALERT).show();
        }
    }

    /**
     * Notes a tone the user picked; when it is already in My Tones, it becomes the latest tone so
     * that the arrow opens it without fetching it again.
     */
    protected void setToneAsChecked(Tone tone) {
        ToneDB local = TonesContentProvider.getToneDBByRemoteId(getActivity(), tone.getId(), getUserName());
        // A local row marked DELETED counts as absent, so latestToneId is left unchanged for it.
        if (local != null && local.getSyncOp() != SyncOp.DELETED) {
            latestToneId = tone.getId();
        }
    }

    /**
     * Opens the latest tone from My Tones in the editor.
     */
    protected void openEditor() {
        ToneDB local = TonesContentProvider.getToneDBByRemoteId(getActivity(), latestToneId, getUserName());
        // Nothing opens when latestToneId is -1 or no local row matches; the cast requires the
        // host activity to be MainActivity.
        if (local != null) {
            ((MainActivity) getActivity()).openEditorWithTone(local.getPresetBlob(), local.getRowId());
        }
    }

    /**
     * Fetches the tone's preset from the cloud and stores the tone in My Tones.
     */
    protected void restartGetToneLoader(long toneId) {
        Bundle args = new Bundle();
        args.putLong(ARG_TONE_ID, toneId);
        // restartLoader replaces any download still registered under this id, so only the most
        // recently requested tone's result is delivered.
        getLoaderManager().restartLoader(GET_TONE_LOADER_ID, args, getToneCallbacks);
    }

    /**
     * Sends the user's rating of the tone; 0 stars clears it.
     */
    protected void restartRateToneLoader(int stars, long toneId) {
        Bundle args = new Bundle();
        args.putLong(ARG_TONE_ID, toneId);
        args.putInt(ARG_STARS, stars);
        // Ratings work the same way: a newer rating replaces one still running, and only its
        // result is reported.
        getLoaderManager().restartLoader(RATE_TONE_LOADER_ID, args, rateToneCallbacks);
    }

    /**
     * This is a linear scan of the current answer and returns null when the id is not in it.
     */
    private Tone findTone(long toneId) {
        for (Tone tone : tones) {
            if (tone.getId() == toneId) {
                return tone;
            }
        }
        return null;
    }

    private static void postIfInvalidToken(MainThreadBus bus, RetrofitError e) {
        if (InvalidTokenEvent.isCausedBy(e)) {
            bus.post(new InvalidTokenEvent());
        }
    }

    private final LoaderManager.LoaderCallbacks<Long> getToneCallbacks = new LoaderManager.LoaderCallbacks<Long>() {
        @Override
        public Loader<Long> onCreateLoader(int id, Bundle args) {
            // The tone is resolved from the current list when the loader is created, because the
            // loader needs its metadata as well as its id.
            return new GetToneLoader(getActivity(), bus, findTone(args.getLong(ARG_TONE_ID)), getUserName());
        }

        @Override
        public void onLoadFinished(Loader<Long> loader, Long rowId) {
            // The loader is destroyed first so that LoaderManager does not hand the cached result
            // back, and show the message again, when the fragment starts again.
            getLoaderManager().destroyLoader(loader.getId());
            waitingForToneToDownload = false;
            searchDim.setVisibility(View.GONE);
            // -1 is GetToneLoader's failure value; on failure latestToneId is cleared so that it
            // no longer points at a tone that was not stored.
            if (rowId == -1L) {
                latestToneId = -1L;
                Crouton.makeText(getActivity(), R.string.tone_download_failed, Style.ALERT).show();
            } else {
                Crouton.makeText(getActivity(), R.string.tone_downloaded, Style.INFO).show();
            }
        }

        @Override
        public void onLoaderReset(Loader<Long> loader) {
        }
    };

    private final LoaderManager.LoaderCallbacks<ToneRatingResponse> rateToneCallbacks =
            new LoaderManager.LoaderCallbacks<ToneRatingResponse>() {
        @Override
        public Loader<ToneRatingResponse> onCreateLoader(int id, Bundle args) {
            return new RateToneLoader(getActivity(), bus, args.getLong(ARG_TONE_ID), args.getInt(ARG_STARS));
        }

        @Override
        public void onLoadFinished(Loader<ToneRatingResponse> loader, ToneRatingResponse response) {
            // As in the get-tone callback, the loader is destroyed at once so the result is
            // reported only once; only a failure (null) is shown to the user.
            getLoaderManager().destroyLoader(loader.getId());
            if (response == null) {
                Crouton.makeText(getActivity(), R.string.tone_rating_failed, Style.ALERT).show();
            }
        }

        @Override
        public void onLoaderReset(Loader<ToneRatingResponse> loader) {
        }
    };

    /**
     * Loads once per start; the result of a finished load is delivered again on restart.
     */
    private abstract static class CloudLoader<D> extends AsyncTaskLoader<D> {

        protected final MainThreadBus bus;
        protected final String token;
        /**
         * Set by deliverResult; together with result it lets onStartLoading hand back a finished
         * load instead of calling the cloud again.
         */
        private boolean loaded;
        private D result;

        CloudLoader(Context context, MainThreadBus bus) {
            super(context);
            this.bus = bus;
            this.token = AccountManager.getUserData(context).getToken();
        }

        @Override
        protected void onStartLoading() {
            // For example, when the loader is started again after a configuration change, the
            // stored rowId is delivered without a second download.
            if (loaded) {
                deliverResult(result);
            } else {
                forceLoad();
            }
        }

        @Override
        public void deliverResult(D data) {
            // Every delivery, including the cached one from onStartLoading, passes through here,
            // so loaded and result always hold the latest delivered value.
            loaded = true;
            result = data;
            super.deliverResult(data);
        }
    }

    /**
     * Result: the row id of the stored tone, -1 when the download failed.
     */
    private static class GetToneLoader extends CloudLoader<Long> {

        private final Tone tone;
        private final String userName;

        GetToneLoader(Context context, MainThreadBus bus, Tone tone, String userName) {
            super(context, bus);
            this.tone = tone;
            this.userName = userName;
        }

        @Override
        public Long loadInBackground() {
            try {
                // The download and the insert run in one background load; a RetrofitError from the
                // download skips the insert, so nothing is stored when the download fails.
                byte[] presetBlob = new CloudApiManager(getContext()).getTone(token, tone.getId());
                ProductSpecificToneAddBuilder builder = new ProductSpecificToneAddBuilder();
                builder.initFromTone(tone);
                // Search answers carry no preset: it is the one just downloaded.
                builder.setPresetBlob(presetBlob, tone.getModifiedDate());
                // insertTone's return value becomes the loader's result, and onLoadFinished reads
                // it as the new row id.
                return TonesContentProvider.insertTone(getContext(), builder.getContentValues(), userName);
            } catch (RetrofitError e) {
                Log.w(TAG, "Tone download failed: " + e.getMessage());
                postIfInvalidToken(bus, e);
                return -1L;
            }
        }
    }

    /**
     * Result: the cloud's answer, null when the rating failed.
     */
    private static class RateToneLoader extends CloudLoader<ToneRatingResponse> {

        private final long toneId;
        private final int stars;

        RateToneLoader(Context context, MainThreadBus bus, long toneId, int stars) {
            super(context, bus);
            this.toneId = toneId;
            this.stars = stars;
        }

        @Override
        public ToneRatingResponse loadInBackground() {
            try {
                CloudApiManager cloudApiManager = new CloudApiManager(getContext());
                // With 0 stars the rating is cleared; with stars 4 for tone 17, rateTone(token,
                // 17, 4) is sent.
                return stars == 0 ? cloudApiManager.clearRateTone(token, toneId)
                        : cloudApiManager.rateTone(token, toneId, stars);
            } catch (RetrofitError e) {
                Log.w(TAG, "Rating failed: " + e.getMessage());
                postIfInvalidToken(bus, e);
                return null;
            }
        }
    }
}
