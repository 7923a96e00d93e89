/*
 * onCreateView binds the song panel and wires the play/pause button to MusicManager; the button
 * never changes its own icon, which only follows the next SongChangedEvent. onSongChanged fills
 * the panel from each event and, only when the song id differs from the one last shown, uses the
 * inherited requestTones to ask the cloud for tones matched to artist, title, genre and the latest
 * device id. shownSongDbId is the only state kept between events, so pausing or resuming the same
 * song updates the icon without a new search.
 */
package com.branera.amplifi.ui.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.inject.Inject;
import com.branera.amplifi.R;
import com.branera.amplifi.cloud.network.CloudApiManager;
import com.branera.amplifi.cloud.tones.TonesResponse;
import com.branera.amplifi.credentials.AccountManager;
import com.branera.amplifi.music.MusicManager;
import com.branera.amplifi.music.Song;
import com.branera.amplifi.ui.music.SongChangedEvent;
import com.branera.amplifi.ui.music.interfaces.OnSongChangedInterface;
import com.branera.amplifi.ui.tones.ProductSpecificToneActionsFragment;

/**
 * The current song with play/pause, and the cloud's tones for it (opened like tone search
 * results). Follows SongChangedEvent; says so (the layout's first state) when no song is loaded.
 */
public abstract class NowPlayingFragment extends ProductSpecificToneActionsFragment implements OnSongChangedInterface {

    public static final String TAG = "NowPlayingFragment";

    @Inject
    protected MusicManager musicManager;

    private View noSongText;
    private View songPanel;
    private TextView titleText;
    private TextView artistText;
    private ImageButton playPauseButton;

    /**
     * Media-store id of the song whose tones are listed, -1 for none.
     */
    private long shownSongDbId = -1L;

    @Override
    protected String getAnalyticsScreenName() {
        return "Now Playing";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.now_playing_fragment, container, false);
        getActivity().setTitle(R.string.title_now_playing);
        noSongText = view.findViewById(R.id.tv_no_song);
        songPanel = view.findViewById(R.id.ll_song);
        titleText = (TextView) view.findViewById(R.id.tv_song_title);
        artistText = (TextView) view.findViewById(R.id.tv_song_artist);
        playPauseButton = (ImageButton) view.findViewById(R.id.ib_play_pause);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only toggles playback; the icon changes when the resulting SongChangedEvent
                // arrives.
                musicManager.togglePlayPause();
            }
        });
        return view;
    }

    /**
     * Subclasses re-declare it with @Subscribe. On resume the bus hands over the last change
     * (MainApplication produces it), so the screen shows the current song.
     */
    @Override
    public void onSongChanged(SongChangedEvent event) {
        final Song song = event.getSong();
        // Once any event arrives, the no-song text is hidden; nothing here shows it again.
        noSongText.setVisibility(View.GONE);
        songPanel.setVisibility(View.VISIBLE);
        titleText.setText(song.getTitle());
        artistText.setText(song.getArtist());
        // Pause icon while playing and play icon while paused, so the button shows what a tap will
        // do.
        playPauseButton.setImageResource(event.isPlaying() ? android.R.drawable.ic_media_pause
                : android.R.drawable.ic_media_play);

        // For example, play/pause on song 42 keeps the id at 42 and skips the request, while
        // switching to song 43 stores 43 and fetches tones once. The id is stored before the
        // request, so a repeated event for 43 does not fetch again.
        if (song.getId() != shownSongDbId) {
            shownSongDbId = song.getId();
            // Read once for each new song and captured as a string, together with the final song,
            // by the request below.
            final String deviceMidiId = String.valueOf(AccountManager.getLatestDeviceId(getActivity()));
            requestTones(new TonesRequest() {
                @Override
                public TonesResponse run(CloudApiManager cloudApiManager, String token) {
                    return cloudApiManager.getTonesForSong(token, song.getArtist(), song.getTitle(),
                            song.getGenre(), deviceMidiId);
                }
            });
        }
    }
}
