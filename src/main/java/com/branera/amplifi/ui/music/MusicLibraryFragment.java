/*
 * Lists the device's songs and plays the one tapped. onCreateView builds an adapter that fills
 * each row with title and artist, and onActivityCreated starts a loader whose callbacks refill the
 * adapter and show or hide the empty text. The loader keeps its last result, so a restarted
 * fragment gets it back without loading again. A tap asks MusicManager to play the song; on
 * success the now playing screen is added through the host activity, otherwise an alert is shown.
 */
package com.branera.amplifi.ui.music;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.branera.amplifi.R;
import com.branera.amplifi.music.MusicManager;
import com.branera.amplifi.music.Song;
import com.branera.amplifi.ui.base.AnalyticsRoboFragment;
import com.branera.amplifi.ui.drawer.DrawerActivityInterface;
import com.branera.amplifi.ui.player.NowPlayingFragment;

import java.util.List;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * The songs on the device. Choosing one plays it and opens now playing.
 */
public class MusicLibraryFragment extends AnalyticsRoboFragment {

    /**
     * Id within this fragment's LoaderManager; initLoader with the same id reconnects to an
     * existing loader instead of making a new one.
     */
    private static final int SONGS_LOADER_ID = 81;

    @Inject
    private MusicManager musicManager;

    /**
     * Set in onAttach by casting the host, so the host activity must implement
     * DrawerActivityInterface.
     */
    private DrawerActivityInterface drawerActivityInterface;
    private ArrayAdapter<Song> songsAdapter;
    private View noSongsText;

    @Override
    protected String getAnalyticsScreenName() {
        return "Music Library";
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        drawerActivityInterface = (DrawerActivityInterface) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.music_library_fragment, container, false);
        getActivity().setTitle(R.string.title_music_library);
        noSongsText = view.findViewById(R.id.tv_no_songs);
        // getView is overridden to fill two text views per row; a recycled convertView is reused
        // and only gets new texts, and a new row is inflated only when there is none.
        songsAdapter = new ArrayAdapter<Song>(getActivity(), R.layout.song_row) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.song_row, parent, false);
                }
                Song song = getItem(position);
                ((TextView) convertView.findViewById(R.id.tv_song_row_title)).setText(song.getTitle());
                ((TextView) convertView.findViewById(R.id.tv_song_row_artist)).setText(song.getArtist());
                return convertView;
            }
        };
        ListView songsList = (ListView) view.findViewById(R.id.lv_songs);
        songsList.setAdapter(songsAdapter);
        songsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // play returns whether the song can be played; only then is the now playing screen
                // added under NowPlayingFragment.TAG. NowPlayingFragmentEx is the class used
                // because its bus handlers carry @Subscribe.
                if (musicManager.play(songsAdapter.getItem(position))) {
                    drawerActivityInterface.addFragment(NowPlayingFragmentEx.newInstance(), true, NowPlayingFragment.TAG);
                } else {
                    Crouton.makeText(getActivity(), R.string.music_cannot_play, Style.ALERT).show();
                }
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the adapter and the empty text exist before any result is
        // delivered.
        getLoaderManager().initLoader(SONGS_LOADER_ID, null, songsLoaderCallbacks);
    }

    /**
     * Field set at construction, before the views exist; its callbacks run only after initLoader,
     * by which time onCreateView has made the adapter.
     */
    private final LoaderManager.LoaderCallbacks<List<Song>> songsLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<Song>>() {
        @Override
        public Loader<List<Song>> onCreateLoader(int id, Bundle args) {
            return new SongsLoader(getActivity(), musicManager);
        }

        @Override
        public void onLoadFinished(Loader<List<Song>> loader, List<Song> songs) {
            // The whole list is replaced each time, so a result delivered again does not duplicate
            // rows.
            songsAdapter.clear();
            for (Song song : songs) {
                songsAdapter.add(song);
            }
            // An empty result shows the no-songs text; any song hides it.
            noSongsText.setVisibility(songs.isEmpty() ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onLoaderReset(Loader<List<Song>> loader) {
            // Drops the rows when the loader's data is no longer valid.
            songsAdapter.clear();
        }
    };

    /**
     * Reads the media store off the UI thread.
     */
    private static class SongsLoader extends AsyncTaskLoader<List<Song>> {

        private final MusicManager musicManager;
        /**
         * Last delivered list, kept so onStartLoading can hand it back at once.
         */
        private List<Song> songs;

        SongsLoader(Context context, MusicManager musicManager) {
            super(context);
            this.musicManager = musicManager;
        }

        /**
         * With a kept list the result is delivered at once; only while songs is still null does
         * forceLoad run loadInBackground.
         */
        @Override
        protected void onStartLoading() {
            if (songs != null) {
                deliverResult(songs);
            } else {
                forceLoad();
            }
        }

        @Override
        public List<Song> loadInBackground() {
            // Runs on a worker thread; MusicManager.getSongs does the actual read.
            return musicManager.getSongs();
        }

        @Override
        public void deliverResult(List<Song> data) {
            // Kept before passing it on, so the next onStartLoading finds it.
            songs = data;
            super.deliverResult(data);
        }
    }
}
