/*
 * Static helpers with no shared state. They style an AlertDialog once it is shown, turn a Param's
 * float default into the boxed type its preset values use, build a User-Agent string from the app
 * name, the installed version, the Android release and the device model, and read a Retrofit
 * response body fully into a byte array.
 */
package com.branera.amplifi.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.branera.amplifi.BuildConfig;
import com.branera.amplifi.R;
import com.branera.amplifi.cloud.network.CloudAPIConfig;
import com.branera.amplifi.device.data.Param;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import retrofit.client.Response;

public class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Gives the dialog the app's accent: button texts and the title divider are coloured once the
     * dialog is shown.
     */
    public static void styleAlertDialog(final AlertDialog dialog, final Activity activity) {
        // The work waits for the show listener because the dialog's buttons and title views only
        // exist once the dialog has been created, which showing it does; looked up earlier they
        // would not be found.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                int accent = activity.getResources().getColor(R.color.alert_dialog_accent);
                int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
                        DialogInterface.BUTTON_NEUTRAL};
                for (int which : buttons) {
                    Button button = dialog.getButton(which);
                    // A dialog built without a neutral or negative button gives null for that
                    // slot, so each slot is checked before colouring.
                    if (button != null) {
                        button.setTextColor(accent);
                    }
                }
                // getIdentifier returns 0 when the platform has no such id, and the lookup is then
                // skipped; a theme without the divider view leaves divider null and untouched.
                int dividerId = activity.getResources().getIdentifier("titleDivider", "id", "android");
                View divider = dividerId != 0 ? dialog.findViewById(dividerId) : null;
                if (divider != null) {
                    divider.setBackgroundColor(accent);
                }
            }
        });
    }

    /**
     * The param's default in the type its values have in a preset: Float for "float", Long for
     * "int", Boolean for "bool".
     */
    public static Object getDefaultVal(Param param) {
        if ("bool".equals(param.type)) {
            // Any non-zero default is true, e.g. 1.0 gives true and 0.0 gives false.
            return param.defaultValue != 0f;
        }
        if ("int".equals(param.type)) {
            // The cast truncates toward zero, e.g. 2.7 gives 2 and -1.5 gives -1.
            return (long) param.defaultValue;
        }
        // Any other type string, including "float" or a null type, falls through to the boxed
        // float unchanged.
        return param.defaultValue;
    }

    /**
     * App name, version, Android release and device model, e.g. "APP/1.31.0 (Android 15; MODEL)".
     */
    public static String getUserAgent(Context context) {
        return getAppName() + "/" + getVersionName(context)
                + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    public static String getAppName() {
        return CloudAPIConfig.APP_NAME;
    }

    public static String getVersionName(Context context) {
        try {
            // The installed package's version; only if the app's own package cannot be found does
            // the build-time constant stand in.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return BuildConfig.VERSION_NAME;
        }
    }

    /**
     * The whole body, or null when there is none or it cannot be read.
     */
    public static byte[] readBodyAsBytesFromResponse(Response response) {
        if (response == null || response.getBody() == null) {
            // A missing response or body yields null rather than throwing, the same result as an
            // unreadable body.
            return null;
        }
        InputStream in = null;
        try {
            in = response.getBody().in();
            return readAll(in);
        } catch (IOException e) {
            Log.e(TAG, "Could not read response body", e);
            return null;
        } finally {
            // Closing in finally releases the stream on success and on an IOException alike; a
            // failure to close is ignored because the bytes were already read or null was already
            // chosen.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Everything left in the stream; the caller closes it.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        // read returns -1 only at end of stream, so this blocks until the body is exhausted; an
        // empty stream gives an empty array, not null.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
