/*
 * Drives the music library and now-playing screens using a content provider registered under the
 * media store authority and a cloud server seeded with two tones, each carrying the title and
 * artist of one of the provider's songs. Setup registers the provider and the media player info
 * first, then seeds the cloud, waits offline, logs in and only then starts the main activity. The
 * first test taps a song, checks the music manager, the application's last song-changed event and
 * the now-playing screen, then switches songs through the manager; the second test opens now
 * playing when no song has been played.
 */
package com.branera.amplifi.ui.music;

import static com.branera.amplifi.TonesTestSupport.row;
import static com.branera.amplifi.TonesTestSupport.rowTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.branera.amplifi.AmpTestSupport;
import com.branera.amplifi.MainApplication;
import com.branera.amplifi.R;
import com.branera.amplifi.TonesTestSupport;
import com.branera.amplifi.music.MusicManager;
import com.branera.amplifi.ui.MainActivityEx;
import com.branera.amplifi.ui.player.NowPlayingFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Arrays;

import roboguice.RoboGuice;
import standin.cloud.CloudServer;

/** Music library and now playing. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    /** The device's media store: two songs (genres unknown). */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Each row is an id, a title and an artist, and addRow needs exactly as many values as the
         * projection has columns, so these rows only fit a three-column projection.
         */
        private static final Object[][] SONGS = {{7L, "Alpha Song", "The Alphas"}, {9L, "Beta Song", "The Betas"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only the external audio URI gets rows; any other URI gets an empty cursor with the
            // requested columns.
            if (uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
                for (Object[] song : SONGS) {
                    cursor.addRow(song);
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Application app;
    private MainActivityEx main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Every media source reports a duration of 180000 ms (three minutes) and a preparation
        // delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        CloudServer cloud = CloudServer.start();
        // The reset comes before the user and the tones are added, so it doesn't wipe them.
        cloud.reset();
        cloud.addUser("gina", "pw", "gina@example.com");
        // The title and artist match the first row of SONGS, which ties this tone to that song;
        // the Beta tone below matches the second row.
        cloud.addTone("gina", TonesTestSupport.preset("Alpha Crunch", "Alpha Song", "The Alphas", false), true);
        cloud.addTone("gina", TonesTestSupport.preset("Beta Clean", "Beta Song", "The Betas", false), true);
        AmpTestSupport.waitOffline();
        TonesTestSupport.logIn("frank");
        main = TonesTestSupport.startMain();
    }

    @Test
    public void playingASongShowsItAndItsCloudTones() {
        TonesTestSupport.show(main, new MusicLibraryFragment());
        final ListView songs = (ListView) main.findViewById(R.id.lv_songs);
        // The rows appear asynchronously, so this waits until both songs show as "title|artist" in
        // the provider's order.
        AmpTestSupport.idleUntil(() -> rowTexts(songs).equals(Arrays.asList("Alpha Song|The Alphas", "Beta Song|The Betas")));

        songs.performItemClick(row(songs, 0), 0, 0);
        AmpTestSupport.idleAll();
        MusicManager musicManager = RoboGuice.getInjector(app).getInstance(MusicManager.class);
        // 7 is the id of the first row in SONGS.
        assertEquals(7L, musicManager.getCurrentPlayedSongDbId());
        assertEquals(7L, ((MainApplication) app).getLastSongChangedEvent().getSong().getId());
        NowPlayingFragment nowPlaying = (NowPlayingFragment) main.getSupportFragmentManager()
                .findFragmentByTag(NowPlayingFragment.TAG);
        final View screen = nowPlaying.getView();
        final ListView tones = (ListView) screen.findViewById(R.id.lv_tones);
        assertEquals("Alpha Song", ((TextView) screen.findViewById(R.id.tv_song_title)).getText().toString());
        // Only the Alpha tone is listed for the Alpha song.
        AmpTestSupport.idleUntil(() -> rowTexts(tones).equals(Arrays.asList("Alpha Crunch|someone|Open")));

        // Index 1 is the Beta song with id 9; playing it through the manager, without touching the
        // UI, must still refresh the screen that is already open.
        musicManager.play(musicManager.getSongs().get(1));
        AmpTestSupport.idleUntil(() -> rowTexts(tones).equals(Arrays.asList("Beta Clean|someone|Open")));
        assertEquals("Beta Song", ((TextView) screen.findViewById(R.id.tv_song_title)).getText().toString());
        assertEquals(9L, ((MainApplication) app).getLastSongChangedEvent().getSong().getId());
    }

    @Test
    public void withoutASongNowPlayingSaysSo() {
        // The fragment is added under NowPlayingFragment's tag so the lookup by that tag below
        // finds it.
        main.addFragment(NowPlayingFragmentEx.newInstance(), true, NowPlayingFragment.TAG);
        AmpTestSupport.idleAll();
        View screen = main.getSupportFragmentManager().findFragmentByTag(NowPlayingFragment.TAG).getView();
        // The no-song message is visible and the song block is GONE, so both states of the screen
        // are checked.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_no_song).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.ll_song).getVisibility());
        assertTrue(com.branera.amplifi.TestUtil.visibleTexts(screen).contains(app.getString(R.string.now_playing_no_song)));
    }
}
