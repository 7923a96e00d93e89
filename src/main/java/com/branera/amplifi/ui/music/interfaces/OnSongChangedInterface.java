/*
 * Single callback for each SongChangedEvent; NowPlayingFragment implements it to update its views.
 */
package com.branera.amplifi.ui.music.interfaces;

import com.branera.amplifi.ui.music.SongChangedEvent;

/**
 * Implemented by bus subscribers that follow the current song.
 */
public interface OnSongChangedInterface {

    void onSongChanged(SongChangedEvent event);
}
