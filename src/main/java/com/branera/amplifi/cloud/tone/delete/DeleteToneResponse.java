package com.branera.amplifi.cloud.tone.delete;

/**
 * Answer to deleteTone.
 */
public class DeleteToneResponse {

    private long id;

    private boolean deleted;

    public long getId() {
        return id;
    }

    public boolean isDeleted() {
        return deleted;
    }
}
