/*
 * Exposes the most recent SongChangedEvent, so it can be handed to subscribers that register
 * later.
 */
package com.branera.amplifi.ui.music.interfaces;

import com.branera.amplifi.ui.music.SongChangedEvent;

/**
 * Implemented by the bus producer of the last song change (null before any).
 */
public interface LastSongChangedInterface {

    SongChangedEvent getLastSongChangedEvent();
}
