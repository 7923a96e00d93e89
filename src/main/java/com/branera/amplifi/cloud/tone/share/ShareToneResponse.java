package com.branera.amplifi.cloud.tone.share;

/**
 * Answer to shareTone: a link that opens the tone in the app.
 */
public class ShareToneResponse {

    private long id;

    private String link;

    public long getId() {
        return id;
    }

    public String getLink() {
        return link;
    }
}
