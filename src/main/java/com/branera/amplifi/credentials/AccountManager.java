/*
 * Stores account and app settings in one shared-preferences file named after the package, which
 * every accessor opens through getDefaultSharedPreferencesMultiProcess. The signed-in user is kept
 * as a Gson JSON string under a single key. The auto-load and advanced-routing flags are keyed per
 * user by appending that stored user's upper-cased username to a fixed prefix, so they read as
 * false until user data has been saved. Every setter writes with commit, which blocks until the
 * write is done. setLatestDeviceId also raises a has-last-device flag, so callers can tell a saved
 * device ID from the default value.
 */
package com.branera.amplifi.credentials;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.branera.amplifi.Config;
import com.branera.amplifi.EnvironmentSettings;
import com.branera.amplifi.R;

public class AccountManager {

  private static final String TAG = AccountManager.class.getSimpleName();
  /**
   * Keys into the shared file. PREF_AUTO_LOAD and PREF_ADVANCED_ROUTING are only prefixes; the
   * user's upper-cased name completes them.
   */
  private static final String PREF_USER_DATA = "AccountManager/UserData";
  private static final String PREF_LAST_USERNAME = "AccountManager/LastUsername";
  /**
   * The value stored here is read back only when Config.ENABLE_STAGING_ENV is true (see
   * getServerAddress).
   */
  private static final String PREF_STAGING_SERVER = "AccountManager/ServerAddress";
  private static final String PREF_TUTORIAL_SEEN = "AccountManager/TutorialSeen";
  private static final String PREF_AUTO_LOAD = "AccountManager/AutoLoadTones";
  private static final String PREF_ADVANCED_ROUTING = "AccountManager/AdvancedRouting";
  private static final String PREF_LAST_DEVICE_MIDI_ID = "AccountManager/LastDeviceMidiId";
  private static final String PREF_HAS_LAST_DEVICE = "AccountManager/HasLastDevice";

  public static UserData getUserData(Context context) {
    String userPref =
        getDefaultSharedPreferencesMultiProcess(context).getString(PREF_USER_DATA, null);
    // Stays null when nothing was saved or after clearUserData. Otherwise each call parses a new
    // object, so changes to it are kept only once they are passed to setUserData.
    UserData ud = null;
    if (userPref != null) {
      ud = (new Gson()).fromJson(userPref, UserData.class);
    }

    return ud;
  }

  public static void setUserData(Context context, UserData userData) {
    SharedPreferences.Editor editor =
        getDefaultSharedPreferencesMultiProcess(context).edit();
    // The whole object replaces any earlier value; no fields are merged.
    editor.putString(PREF_USER_DATA, (new Gson()).toJson(userData));
    editor.commit();
  }

  public static String getLastUsername(Context context) {
    return getDefaultSharedPreferencesMultiProcess(context).getString(PREF_LAST_USERNAME, null);
  }

  public static void setLastUsername(Context context, String username) {
    SharedPreferences.Editor editor =
        getDefaultSharedPreferencesMultiProcess(context).edit();
    editor.putString(PREF_LAST_USERNAME, username);
    editor.commit();
  }

  public static String getServerAddress(Context context) {
    // With staging enabled, a saved address wins and the staging resource is the fallback.
    // Otherwise any saved value is ignored and the production resource string is returned.
    return Config.ENABLE_STAGING_ENV ? getDefaultSharedPreferencesMultiProcess(context).getString(
      PREF_STAGING_SERVER,
        context.getResources().getString(R.string.line6_api_staging_endpoint))
        : context.getResources().getString(R.string.line6_api_production_endpoint);
  }

  public static void setServerAddress(Context context, String server) {
    SharedPreferences.Editor editor =
        getDefaultSharedPreferencesMultiProcess(context).edit();
    editor.putString(PREF_STAGING_SERVER, server);
    editor.commit();
  }

  public static void clearUserData(Context context) {
    SharedPreferences.Editor editor =
        getDefaultSharedPreferencesMultiProcess(context).edit();
    // Removes only the user JSON. The last username, tutorial flag, device ID and per-user flags
    // stay, so the per-user flags come back if the same username is stored again.
    editor.remove(PREF_USER_DATA);
    editor.commit();
  }

  public static boolean wasTutorialSeen(Context context) {
    return getDefaultSharedPreferencesMultiProcess(context).getBoolean(PREF_TUTORIAL_SEEN, false);
  }

  public static void setTutorialSeen(Context context, boolean wasSeen) {
    SharedPreferences.Editor editor =
            getDefaultSharedPreferencesMultiProcess(context).edit();
    editor.putBoolean(PREF_TUTORIAL_SEEN, wasSeen);
    editor.commit();
  }

  public static boolean getAutoLoadTones(Context context) {
      boolean autoLoadTones = false;
      // Each getUserData call reads and parses the JSON again, here up to three times. With no
      // stored user or username the result is false.
      if( getUserData(context) != null && getUserData(context).getUsername() != null ) {
          // For username "jo" the key becomes AccountManager/AutoLoadTonesJO, so names that differ
          // only by case share one setting.
          String prefIndent = PREF_AUTO_LOAD.concat(getUserData(context).getUsername().toUpperCase());
        autoLoadTones = getDefaultSharedPreferencesMultiProcess(context).getBoolean(prefIndent, false);
      }
      return autoLoadTones;
  }

  public static void setAutoLoadTones(Context context, boolean autoLoadTones) {
      // Does nothing when no user with a username is stored.
      if( getUserData(context) != null && getUserData(context).getUsername() != null ) {
          String prefIndent = PREF_AUTO_LOAD.concat(getUserData(context).getUsername().toUpperCase());
          SharedPreferences.Editor editor =
              getDefaultSharedPreferencesMultiProcess(context).edit();
          editor.putBoolean(prefIndent, autoLoadTones);
          editor.commit();
      }
  }

  public static boolean getUserAdvancedRouting(Context mContext){
      boolean userAdvancedRouting = false;
      // Gated on isAnonymous rather than on the username, so an anonymous user reads false and
      // that user's writes are dropped.
      if( getUserData(mContext) !=null && !getUserData(mContext).isAnonymous()) {
          String prefIndent = PREF_ADVANCED_ROUTING.concat(getUserData(mContext).getUsername().toUpperCase());
          userAdvancedRouting = getDefaultSharedPreferencesMultiProcess(mContext).getBoolean(prefIndent, false);
      }
      return userAdvancedRouting;
  }

  public static void setUserAdvancedRouting(Context mContext, boolean advancedRouting){
      if( getUserData(mContext) != null && !getUserData(mContext).isAnonymous() ) {
          String prefIndent = PREF_ADVANCED_ROUTING.concat(getUserData(mContext).getUsername().toUpperCase());
          SharedPreferences.Editor editor =
              getDefaultSharedPreferencesMultiProcess(mContext).edit();
          editor.putBoolean(prefIndent, advancedRouting);
          editor.commit();
      }
  }

    /**
     * Falls back to EnvironmentSettings.EDLIB_DEVICE_ID when nothing is stored, so the result is
     * never null. Use hasLastDevice to tell a saved ID from this default.
     */
    public static Long getLatestDeviceId(Context context){
        // The default applies only while the key is absent, and it is never written back.
        long latest = getDefaultSharedPreferencesMultiProcess(context).getLong(PREF_LAST_DEVICE_MIDI_ID, EnvironmentSettings.EDLIB_DEVICE_ID);
        Log.d(TAG, "Device midiID: " + latest);
        return latest;
    }

    public static void setLatestDeviceId(final Context context, long deviceId){
        Log.d(TAG, "Setting Device midiID: " + deviceId);
        SharedPreferences.Editor editor =
                getDefaultSharedPreferencesMultiProcess(context).edit();
        editor.putLong(PREF_LAST_DEVICE_MIDI_ID, deviceId);
        editor.commit();
        // Written as a second commit after the ID. The flag is set only here and only to true, so
        // once set it stays set.
        setHasLastDevice(context,true);
    }

    private static void setHasLastDevice(Context context, boolean value){
        //called from setLatestDeviceId
        SharedPreferences.Editor editor = getDefaultSharedPreferencesMultiProcess(context).edit();
        editor.putBoolean(PREF_HAS_LAST_DEVICE, value);
        editor.commit();
    }

    public static boolean hasLastDevice(Context context){
        // False until setLatestDeviceId has stored an ID.
        return getDefaultSharedPreferencesMultiProcess(context).getBoolean(PREF_HAS_LAST_DEVICE, false);
    }

    public static SharedPreferences getDefaultSharedPreferencesMultiProcess(Context context) {
        // Uses the package name plus _preferences, the name the platform gives the default
        // preferences file. MODE_MULTI_PROCESS asks the platform to reload the file when another
        // process has changed it.
        return context.getSharedPreferences(
                                               context.getPackageName() + "_preferences",
                                               Context.MODE_MULTI_PROCESS
        );
    }
}
