/*
 * Sets up a logged-in user, builds preset JSON and local tone rows, and drives MainActivityEx for
 * the tone and music tests. logIn has to come first: it registers the user on CloudServer, logs in
 * through CloudApiManager, stores the UserData and creates that user's Database. saveTone later
 * inserts rows into that database under the same user name. The screen helpers idle all loopers
 * after each change, so the fragment and its loaders have run before a test reads views.
 */
package com.branera.amplifi;

import android.app.Application;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.branera.amplifi.cloud.login.LoginResponse;
import com.branera.amplifi.cloud.network.CloudApiManager;
import com.branera.amplifi.credentials.AccountManager;
import com.branera.amplifi.credentials.UserData;
import com.branera.amplifi.device.data.Database;
import com.branera.amplifi.device.data.TonesContentProvider;
import com.branera.amplifi.device.data.helpers.ProductSpecificToneAddBuilder;
import com.branera.amplifi.ui.MainActivityEx;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import standin.cloud.CloudServer;

/** Users, presets and tone rows for the tone and music tests. */
public final class TonesTestSupport {

    private TonesTestSupport() {
    }

    /** Creates the user on the cloud stand-in, logs in and stores the UserData as the login screen does. */
    public static UserData logIn(String username) {
        Application app = RuntimeEnvironment.getApplication();
        // Every user gets the password "pw" and an email address built from the name.
        CloudServer.start().addUser(username, "pw", username + "@example.com");
        LoginResponse login = new CloudApiManager(app).login(username, "pw");
        UserData userData = new UserData(login.getUsername(), login.getToken(), false);
        AccountManager.setUserData(app, userData);
        Database.createNew(userData, app);
        return userData;
    }

    /** The default preset with this meta. */
    public static byte[] preset(String name, String song, String band, boolean hd) {
        try {
            // Parses the default preset asset bundled with the app. Only meta name, song, band and
            // author and the top-level hd flag are changed; everything else stays as in the asset.
            JsonObject preset = new JsonParser().parse(new InputStreamReader(RuntimeEnvironment.getApplication()
                    .getAssets().open("default_preset_AEON.json"), "UTF-8")).getAsJsonObject();
            JsonObject meta = preset.getAsJsonObject("meta");
            meta.addProperty("name", name);
            meta.addProperty("song", song);
            meta.addProperty("band", band);
            meta.addProperty("author", "someone");
            preset.addProperty("hd", hd);
            // Returns the UTF-8 bytes of the edited JSON as Gson serializes it.
            return preset.toString().getBytes(Charset.forName("UTF-8"));
        } catch (java.io.IOException e) {
            // An unreadable asset becomes an AssertionError, so callers need not handle a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    /** A tone saved on this device (not uploaded yet); returns its row id. */
    public static long saveTone(String user, String name, boolean hd, boolean favourite) {
        ProductSpecificToneAddBuilder builder = new ProductSpecificToneAddBuilder();
        // Empty strings fill the other metadata fields, and the preset blob carries the tone's
        // name with empty song and band.
        builder.init(name, "", "", "", "", "", "", user, 1000L, preset(name, "", "", hd));
        // The hd and favourite columns are written into the builder's ContentValues after init,
        // overriding whatever init put there.
        builder.getContentValues().put(Database.DB_TONE_METADATA_IS_HD_TONE, hd);
        builder.getContentValues().put(Database.DB_TONE_METADATA_FAVORITE, favourite);
        return TonesContentProvider.insertTone(RuntimeEnvironment.getApplication(), builder.getContentValues(), user);
    }

    public static MainActivityEx startMain() {
        // setup() brings the activity to resumed, and idleAll then lets the device and loader work
        // it started finish.
        MainActivityEx main = Robolectric.buildActivity(MainActivityEx.class).setup().get();
        AmpTestSupport.idleAll();
        return main;
    }

    public static void show(MainActivityEx main, Fragment screen) {
        // Swaps the fragment and idles, so the new screen has loaded its data before the caller
        // inspects it.
        main.changeFragment(screen, false);
        AmpTestSupport.idleAll();
    }

    public static Fragment shownScreen(MainActivityEx main) {
        // Returns whichever fragment occupies R.id.container, or null when none does.
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The row as the list draws it now. */
    public static View row(ListView list, int position) {
        // Passing no convertView makes the adapter build a fresh row from its current data, rather
        // than reuse a recycled view.
        return list.getAdapter().getView(position, null, list);
    }

    /** The texts of the list's rows, one string per row. */
    public static List<String> rowTexts(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Example: a row whose visible texts are "Lead" and "Rock" yields "Lead|Rock", and a
            // row with no visible text yields an empty string.
            rows.add(String.join("|", TestUtil.visibleTexts(row(list, i))));
        }
        return rows;
    }
}
