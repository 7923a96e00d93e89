/*
 * Concrete now playing screen: each override only adds @Subscribe and passes the event to the
 * NowPlayingFragment handler, so all behaviour stays in the base class. newInstance is the factory
 * the music library uses to open this screen.
 */
package com.branera.amplifi.ui.music;

import com.branera.amplifi.cloud.tones.TonesSearchResponseEvent;
import com.branera.amplifi.ui.player.NowPlayingFragment;
import com.squareup.otto.Subscribe;

/**
 * The now playing screen the app opens (Otto only sees the handlers declared here).
 */
public class NowPlayingFragmentEx extends NowPlayingFragment {

    public static NowPlayingFragmentEx newInstance() {
        return new NowPlayingFragmentEx();
    }

    @Override
    @Subscribe
    public void onSongChanged(SongChangedEvent event) {
        super.onSongChanged(event);
    }

    @Override
    @Subscribe
    public void searchResponse(TonesSearchResponseEvent searchResponse) {
        super.searchResponse(searchResponse);
    }
}
