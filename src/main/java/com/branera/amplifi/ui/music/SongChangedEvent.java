/*
 * Immutable pair of a song and its play state; NowPlayingFragment uses the song for its texts and
 * its tone search, and the flag for the play/pause icon.
 */
package com.branera.amplifi.ui.music;

import com.branera.amplifi.music.Song;

/**
 * Posted by MusicManager whenever the current song or its play state changes. MainApplication
 * keeps the last one and produces it to new subscribers.
 */
public class SongChangedEvent {

    private final Song song;
    private final boolean playing;

    public SongChangedEvent(Song song, boolean playing) {
        this.song = song;
        this.playing = playing;
    }

    public Song getSong() {
        return song;
    }

    public boolean isPlaying() {
        return playing;
    }
}
