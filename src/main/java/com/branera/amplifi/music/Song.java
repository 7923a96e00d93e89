/*
 * Immutable value for one media-store song. MusicManager builds it from a cursor row with a null
 * genre and, when the genre is needed, makes a new instance with it instead of changing this one.
 */
package com.branera.amplifi.music;

/**
 * A song of the device's media store. The id is the media store's audio id; the genre is null
 * when the store knows none (it is only looked up for the song played or read by id).
 */
public class Song {

    private final long id;
    private final String title;
    private final String artist;
    private final String genre;

    public Song(long id, String title, String artist, String genre) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.genre = genre;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getGenre() {
        return genre;
    }
}
