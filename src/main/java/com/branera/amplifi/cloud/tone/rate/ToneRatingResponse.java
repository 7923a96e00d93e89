package com.branera.amplifi.cloud.tone.rate;

/**
 * Answer to rateTone and clearRateTone: the tone's average over all users and the caller's own
 * rating ("" when cleared).
 */
public class ToneRatingResponse {

    private long id;

    private float rating;

    private String userRating;

    private int votes;

    public long getId() {
        return id;
    }

    public float getRating() {
        return rating;
    }

    public String getUserRating() {
        return userRating;
    }

    public int getVotes() {
        return votes;
    }
}
