/*
 * Looks up songs in the device's media store and plays them through one MediaPlayer that is
 * created on the first play and reused after that. getSongs and getSong both go through
 * querySongs, and getSong and play add the genre with a second query in withGenre. play,
 * togglePlayPause and onCompletion share the player and currentSong, and each posts a
 * SongChangedEvent carrying the song and whether it is playing. Because the class is a Guice
 * singleton, the whole app has one player and one current song.
 */
package com.branera.amplifi.music;

import android.app.Application;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branera.amplifi.helpers.MainThreadBus;
import com.branera.amplifi.ui.music.SongChangedEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the songs of the device's media store and plays one of them at a time. Every change of
 * the current song or of its play state is posted as a SongChangedEvent.
 */
@Singleton
public class MusicManager implements MediaPlayer.OnCompletionListener {

    private static final String TAG = MusicManager.class.getSimpleName();

    /**
     * Only these three columns are read back in querySongs. The genre sits in a separate table and
     * is fetched per song by withGenre.
     */
    private static final String[] SONG_PROJECTION = new String[]{
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST
    };

    private final Context context;
    private final MainThreadBus bus;

    /**
     * Null until the first call of play. After that the same player is reset and reused for every
     * song instead of being released.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Set only after a song has started. getCurrentPlayedSongDbId and togglePlayPause treat null
     * as nothing having been played yet.
     */
    private Song currentSong;

    @Inject
    public MusicManager(Application application, MainThreadBus bus) {
        this.context = application;
        this.bus = bus;
    }

    /**
     * The music files of the media store ordered by title. Runs a content query, so call it off
     * the UI thread.
     */
    public List<Song> getSongs() {
        // Rows whose IS_MUSIC flag is 0 are left out. The condition has no placeholder, so no
        // selection arguments are passed.
        return querySongs(MediaStore.Audio.Media.IS_MUSIC + " != 0", null);
    }

    /**
     * The media store's song with this id (genre included when known), or null.
     */
    public Song getSong(long songDbId) {
        // The id goes in as a bound argument, and _ID is the table's key, so the list holds at
        // most one song.
        List<Song> songs = querySongs(MediaStore.Audio.Media._ID + " = ?",
                new String[]{String.valueOf(songDbId)});
        // Only a single song gets its genre. A full list from getSongs costs one query instead of
        // one more query per song.
        return songs.isEmpty() ? null : withGenre(songs.get(0));
    }

    private List<Song> querySongs(String selection, String[] selectionArgs) {
        List<Song> songs = new ArrayList<Song>();
        // Both callers get their rows sorted by title. The query runs on whatever thread calls in.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                SONG_PROJECTION, selection, selectionArgs, MediaStore.Audio.Media.TITLE);
        if (cursor == null) {
            // No media store (or no access to it): no songs.
            return songs;
        }
        while (cursor.moveToNext()) {
            // Columns are looked up by name, so the order of SONG_PROJECTION does not matter. The
            // genre stays null here.
            songs.add(new Song(
                    cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID)),
                    cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)),
                    cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)),
                    null));
        }
        cursor.close();
        return songs;
    }

    /**
     * The song with the first genre the media store lists for it (null when none).
     */
    private Song withGenre(Song song) {
        // Genres are read per audio file from the external volume, so each lookup is a second
        // query for that one song.
        Uri genresUri = MediaStore.Audio.Genres.getContentUriForAudioId("external", (int) song.getId());
        Cursor cursor = context.getContentResolver().query(genresUri,
                new String[]{MediaStore.Audio.Genres.NAME}, null, null, null);
        String genre = null;
        if (cursor != null) {
            // A song may have several genre rows. Only the first is used, and a song with none
            // keeps a null genre.
            if (cursor.moveToFirst()) {
                genre = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Genres.NAME));
            }
            cursor.close();
        }
        // Song is immutable, so the genre arrives on a new instance with the same id, title and
        // artist.
        return new Song(song.getId(), song.getTitle(), song.getArtist(), genre);
    }

    /**
     * Plays the song from its start, replacing the current one. Returns false when the song
     * cannot be opened; the current song then stays as it was.
     */
    public boolean play(Song song) {
        Uri songUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.getId());
        // The player is created on the first play. Its stream type and completion listener are set
        // only here.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(this);
        }
        try {
            // reset puts the player back into its idle state, the only state in which
            // setDataSource is allowed, whether it was playing, paused or finished.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(context, songUri);
            // prepare is synchronous: it blocks the calling thread until the file is ready to
            // start.
            mediaPlayer.prepare();
        } catch (IOException e) {
            Log.e(TAG, "Cannot play " + songUri, e);
            mediaPlayer.reset();
            // Returning here leaves currentSong unchanged and posts no event.
            return false;
        }
        mediaPlayer.start();

        // currentSong is replaced only once playback has started, so a failed open never reports a
        // new song.
        currentSong = withGenre(song);
        bus.post(new SongChangedEvent(currentSong, true));
        return true;
    }

    /**
     * Pauses or resumes the current song; does nothing when there is none.
     */
    public void togglePlayPause() {
        if (currentSong == null) {
            return;
        }
        // The player's own state picks the direction. A song that has played to its end is not
        // playing, so a toggle starts it again.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        } else {
            mediaPlayer.start();
        }
        // The flag is read after the switch, so the event reports the new state.
        bus.post(new SongChangedEvent(currentSong, mediaPlayer.isPlaying()));
    }

    /**
     * The media-store id of the current song (playing or paused), -1 when there is none.
     */
    public long getCurrentPlayedSongDbId() {
        return currentSong != null ? currentSong.getId() : -1L;
    }

    /**
     * At the end of a song the song stays current, paused at its end.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // currentSong is not cleared, so the event names the song that just ended.
        bus.post(new SongChangedEvent(currentSong, false));
    }
}
