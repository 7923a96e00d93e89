// Stand-in for the crash-reporting SDK (not served by any registry here): start and log write to the Android log.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the crash-reporting SDK: breadcrumbs go to the Android log instead of a remote
 * service.
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";

    private static boolean started;

    public static void start(Context context) {
        // Only flags and logs; the SDK also begins capturing crashes.
        started = true;
        Log.i(TAG, "crash reporting started for " + context.getPackageName());
    }

    public static void log(String message) {
        Log.i(TAG, (started ? "" : "(not started) ") + message);
    }
}
