package com.branera.amplifi.loaders;

import android.content.Context;

import com.branera.amplifi.R;
import com.branera.amplifi.credentials.AccountManager;
import com.branera.amplifi.credentials.UserData;
import com.branera.amplifi.device.EditorBuffer;

/**
 * The meta values a preset gets before it is stored on the amp when it has none of its own: a
 * default name, and the signed-in user as author (none for a guest).
 */
public class SaveFillMetaData {

    /** The preset's meta keys, in the order of EditorBuffer.setMetaAsync's parameters. */
    public static final String[] META_KEYS = {"name", "song", "style", "subStyle", "notes", "band", "guitarist", "author"};
    private static final int NAME = 0;
    private static final int AUTHOR = 7;

    private final String defaultName;
    private final String author;

    SaveFillMetaData(String defaultName, String author) {
        this.defaultName = defaultName;
        this.author = author;
    }

    /**
     * Reads the values on the calling (UI) thread, so the loader needs no context for them.
     */
    public static SaveFillMetaData initFromContext(Context context) {
        UserData userData = AccountManager.getUserData(context);
        String author = userData != null && !userData.isAnonymous() ? userData.getUsername() : "";
        return new SaveFillMetaData(context.getString(R.string.save_info_default_name), author);
    }

    /**
     * The buffer's meta values in META_KEYS order; a missing one is "".
     */
    public static String[] readMeta(EditorBuffer editorBuffer) {
        String[] meta = new String[META_KEYS.length];
        for (int i = 0; i < META_KEYS.length; i++) {
            String value = editorBuffer.getMetaValue(META_KEYS[i]);
            meta[i] = value != null ? value : "";
        }
        return meta;
    }

    /**
     * Puts the default name and the author into the buffer's meta where those are empty; the
     * other meta values stay as they are.
     */
    void fillMissing(EditorBuffer editorBuffer) {
        String[] meta = readMeta(editorBuffer);
        boolean changed = false;
        if (meta[NAME].trim().isEmpty()) {
            meta[NAME] = defaultName;
            changed = true;
        }
        if (meta[AUTHOR].isEmpty() && !author.isEmpty()) {
            meta[AUTHOR] = author;
            changed = true;
        }
        if (changed) {
            editorBuffer.setMetaAsync(meta[0], meta[1], meta[2], meta[3], meta[4], meta[5], meta[6], meta[7]);
        }
    }
}
