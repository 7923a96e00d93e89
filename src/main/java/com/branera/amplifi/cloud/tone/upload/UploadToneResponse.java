package com.branera.amplifi.cloud.tone.upload;

import com.google.gson.annotations.SerializedName;

/**
 * Answer to uploadTone, updateTone and publishTone: the tone's cloud id and its new revision.
 */
public class UploadToneResponse {

    private long id;

    private int revision;

    private String name;

    @SerializedName("public")
    private boolean isPublic;

    private long modified;

    public long getId() {
        return id;
    }

    /** 1 after an upload, one more after each update. */
    public int getRevision() {
        return revision;
    }

    /** The name the cloud read from the tone's meta. */
    public String getName() {
        return name;
    }

    public boolean isPublic() {
        return isPublic;
    }

    /** Cloud time of the change, in milliseconds. */
    public long getModified() {
        return modified;
    }
}
