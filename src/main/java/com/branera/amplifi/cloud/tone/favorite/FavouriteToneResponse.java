package com.branera.amplifi.cloud.tone.favorite;

/**
 * Answer to favouriteTone and unfavouriteTone: whether the tone is now among the caller's
 * favourites.
 */
public class FavouriteToneResponse {

    private long id;

    private boolean favorite;

    private String ffid;

    public long getId() {
        return id;
    }

    public boolean isFavourite() {
        return favorite;
    }

    /** The favourites folder id sent with the request, if any. */
    public String getFfid() {
        return ffid;
    }
}
