/*
 * Gson fills the fields from the cloud's tone JSON by name. The getters return them unchanged with
 * two exceptions: the text rating becomes an int, and the preset text is turned back into bytes.
 * setUsersRating lets the app change the caller's rating in place after the user rates the tone.
 */
package com.branera.amplifi.cloud.tones;

import com.google.gson.annotations.SerializedName;

import java.nio.charset.Charset;

/**
 * A tone as the cloud lists it: its meta (read by the cloud from the preset), ratings, the
 * caller's own flags and, in getMyTones answers only, the preset itself.
 */
public class Tone {

    /**
     * The charset is looked up once and reused by every getPresetData call.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private long id;

    private String name;

    private String author;

    private String song;

    private String band;

    private String style;

    private String subStyle;

    private String notes;

    private String guitarist;

    /** Average of all users' ratings, 0 when nobody rated. */
    private float rating;

    /** The caller's own rating, "1".."5", or "" when the caller has not rated the tone. */
    private String userRating;

    private boolean hd;

    private long deviceMidiId;

    private int revision;

    private boolean favorite;

    /**
     * public is a Java keyword, so the field has another name and the annotation maps the JSON key
     * onto it.
     */
    @SerializedName("public")
    private boolean isPublic;

    /** Cloud time of the last change, in milliseconds. */
    private long modified;

    /** The preset blob as text (UTF-8 JSON); only getMyTones answers carry it. */
    private String data;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAuthor() {
        return author;
    }

    public String getSong() {
        return song;
    }

    public String getBand() {
        return band;
    }

    public String getStyle() {
        return style;
    }

    public String getSubStyle() {
        return subStyle;
    }

    public String getNotes() {
        return notes;
    }

    public String getGuitarist() {
        return guitarist;
    }

    public float getRating() {
        return rating;
    }

    public boolean hasUserRating() {
        // A null, absent field and an empty string both mean the caller has not rated.
        return userRating != null && userRating.length() > 0;
    }

    /**
     * The caller's own rating, 0 when there is none.
     */
    public int getUserRating() {
        // E.g. "4" gives 4 and "" gives 0; text that is not a number throws NumberFormatException.
        return hasUserRating() ? Integer.parseInt(userRating) : 0;
    }

    /**
     * Keeps the row in step with a rating the user just gave; "" clears it.
     */
    public void setUsersRating(String userRating) {
        this.userRating = userRating;
    }

    public boolean isHDTone() {
        return hd;
    }

    public long getDeviceMidiId() {
        return deviceMidiId;
    }

    public int getRevision() {
        return revision;
    }

    /** Whether the tone is among the caller's favourites. */
    public boolean isFavourite() {
        return favorite;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public long getModifiedDate() {
        return modified;
    }

    /**
     * The preset blob, or null when the answer did not carry it (download it with
     * CloudApiManager.getTone).
     */
    public byte[] getPresetData() {
        // The text is re-encoded on every call, so each call returns a new array.
        return data != null ? data.getBytes(UTF_8) : null;
    }
}
