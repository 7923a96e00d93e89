/*
 * Hosts the editor and the other screens in one container next to a navigation drawer, and swaps
 * them through changeFragment and addFragment. It listens on the bus only between onResume and
 * onPause. The handlers turn amp connection changes into short messages, preset edits into the
 * action bar colour, and firmware, tuner or token events into a dialog, a new screen or a return
 * to login. A tone link from the starting intent or a later one is fetched by ToneLinkAsyncTask,
 * and the result is loaded into EditorBuffer before the editor is shown.
 */
package com.branera.amplifi.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.inject.Inject;
import com.branera.amplifi.R;
import com.branera.amplifi.cloud.InvalidApiKeyErrorEvent;
import com.branera.amplifi.cloud.InvalidTokenEvent;
import com.branera.amplifi.cloud.network.CloudApiManager;
import com.branera.amplifi.credentials.AccountManager;
import com.branera.amplifi.device.EditorBuffer;
import com.branera.amplifi.device.FxReorderedEvent;
import com.branera.amplifi.device.data.Database;
import com.branera.amplifi.device.events.DeviceConnectionFailedEvent;
import com.branera.amplifi.device.events.DeviceIsBrickedEvent;
import com.branera.amplifi.device.events.DeviceReconnectionAttemptEvent;
import com.branera.amplifi.device.events.DeviceStateChangeEvent;
import com.branera.amplifi.device.events.ForceUpdateDeviceEvent;
import com.branera.amplifi.device.events.OutdatedFirmwareDetectedEvent;
import com.branera.amplifi.device.events.TunerEngagedEvent;
import com.branera.amplifi.helpers.MainThreadBus;
import com.branera.amplifi.ui.base.LifecycleReportingActivity;
import com.branera.amplifi.ui.drawer.DrawerActivityInterface;
import com.branera.amplifi.ui.drawer.ProductSpecificNavigationDrawerFragment;
import com.branera.amplifi.ui.editor.EditorFragment;
import com.branera.amplifi.ui.editor.events.PresetParameterChangeEvent;
import com.branera.amplifi.ui.editor.events.TweakAssignChangeEvent;
import com.branera.amplifi.ui.firmware.ProductSpecificAmpFlashFragment;
import com.branera.amplifi.ui.firmware.FirmwareUpdateDialogFragment;
import com.branera.amplifi.ui.firmware.events.FirmwareUpdateEngagedEvent;
import com.branera.amplifi.ui.login.LoginActivity;
import com.branera.amplifi.ui.tuner.TunerFragment;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;
import retrofit.RetrofitError;

/**
 * Main screen: a container for the current screen plus the navigation drawer. It reacts to
 * amp and cloud events on the bus (handlers re-declared with @Subscribe in MainActivityEx) and,
 * when started with a shared tone link as intent data, downloads that tone and opens it in the
 * editor.
 */
public class MainActivity extends LifecycleReportingActivity implements DrawerActivityInterface {

    private static final String TAG = MainActivity.class.getSimpleName();

    @Inject
    protected MainThreadBus bus;

    @Inject
    protected EditorBuffer editorBuffer;

    /**
     * Both views are looked up once in onCreate, and every open, close and isDrawerOpen call uses
     * this pair.
     */
    private DrawerLayout drawerLayout;
    private View drawerView;
    /**
     * The last connection state that was announced. It is seeded from the buffer in onCreate, so
     * the first event shows a message only if the state really changed.
     */
    private boolean wasOnline;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerView = findViewById(R.id.navigation_drawer);
        // The options menu is rebuilt on each open and close, so it can differ while the drawer is
        // shown.
        drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View view) {
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View view) {
                supportInvalidateOptionsMenu();
            }
        });

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // With the home button enabled, a tap on it reaches onOptionsItemSelected as
            // android.R.id.home and toggles the drawer.
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        wasOnline = editorBuffer.hasConnectedSppAndIsOnline();

        // After a rotation the fragment manager restores the drawer and the open screen.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.navigation_drawer, new ProductSpecificNavigationDrawerFragment())
                    .commit();
            // The editor is opened before the link is read, so it is the first screen, and a
            // downloaded tone later replaces it with a fresh editor.
            openEditor();
            openToneLink(getIntent());
        }
    }

    /** The splash hands a tone link to the main screen already running. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openToneLink(intent);
    }

    private void openToneLink(Intent intent) {
        Uri toneLink = intent.getData();
        if (toneLink != null) {
            // The download runs off the UI thread. Each link starts its own task.
            new ToneLinkAsyncTask(toneLink).execute();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Events posted while this screen is paused are missed, so the colour is worked out again
        // here to catch edits made in the meantime.
        bus.register(this);
        shouldChangeActionBarColor();
    }

    @Override
    protected void onPause() {
        // Unregistering before super.onPause mirrors the registration in onResume, so no handler
        // runs on a paused screen.
        bus.unregister(this);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isDrawerOpen()) {
                drawerLayout.closeDrawer(drawerView);
            } else {
                drawerLayout.openDrawer(drawerView);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (isDrawerOpen()) {
            drawerLayout.closeDrawer(drawerView);
        } else {
            super.onBackPressed();
        }
    }

    // Drawer host

    @Override
    public void changeFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        // commitAllowingStateLoss does not throw when called after the state has been saved, for
        // example from the tone task. Such a change may be lost if the activity is recreated.
        transaction.commitAllowingStateLoss();
        // Every navigation closes the drawer, so screens started from the drawer need not close it
        // themselves.
        drawerLayout.closeDrawer(drawerView);
    }

    @Override
    public void addFragment(Fragment fragment, boolean addToBackStack, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .add(R.id.container, fragment, tag);
        if (addToBackStack) {
            // The tag names the back-stack entry, so that entry can later be popped by name.
            transaction.addToBackStack(tag);
        }
        transaction.commitAllowingStateLoss();
        drawerLayout.closeDrawer(drawerView);
    }

    @Override
    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(drawerView);
    }

    public void openEditor() {
        changeFragment(new EditorFragment(), false);
    }

    /**
     * Makes the given preset blob the current preset and shows it in the editor.
     */
    public void openEditorWithTone(byte[] presetBlob, long toneRowId) {
        // The buffer is loaded first, so the new EditorFragment shows this preset when it starts.
        editorBuffer.loadPresetBlob(presetBlob, toneRowId);
        openEditor();
    }

    /**
     * Shows whether the current preset has unsaved changes in the action bar colour.
     *
     * @return true when the preset is dirty
     */
    public boolean shouldChangeActionBarColor() {
        // The dirty flag lives in EditorBuffer and the colour only mirrors it, so every event that
        // can change the flag calls this method.
        boolean dirty = editorBuffer.isDirty();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
                    dirty ? R.color.action_bar_dirty : R.color.action_bar_clean)));
        }
        return dirty;
    }

    // Bus handlers (MainActivityEx re-declares them with @Subscribe)

    public void onDeviceStateChanged(DeviceStateChangeEvent stateChangeEvent) {
        // The event's own state, not the buffer's current one: events arrive in order, later.
        boolean online = stateChangeEvent.isDeviceConnected();
        // Example: with wasOnline false, a connected event shows amp_connected once, and a second
        // connected event shows nothing.
        if (online != wasOnline) {
            showMessage(online ? R.string.amp_connected : R.string.amp_disconnected,
                    online ? Style.INFO : Style.ALERT);
            wasOnline = online;
        }
        // The menu and the colour are refreshed on every state event, even when the message is
        // skipped.
        supportInvalidateOptionsMenu();
        shouldChangeActionBarColor();
    }

    /**
     * There are three overloads, one per kind of preset edit, and each only recolours the action
     * bar.
     */
    public void onDirtyPresetEvent(PresetParameterChangeEvent event) {
        shouldChangeActionBarColor();
    }

    public void onDirtyPresetEvent(FxReorderedEvent event) {
        shouldChangeActionBarColor();
    }

    public void onDirtyPresetEvent(TweakAssignChangeEvent event) {
        shouldChangeActionBarColor();
    }

    /**
     * The cloud no longer accepts the stored token: forget the user and log in again.
     */
    public void onInvalidTokenEvent(InvalidTokenEvent event) {
        // User data and the database instance are cleared before login starts, so the login screen
        // finds no old session. finish takes this screen off the back stack.
        AccountManager.clearUserData(this);
        Database.clearInstance();
        Toast.makeText(this, R.string.session_expired, Toast.LENGTH_LONG).show();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    public void onInvalidApiKeyErrorEvent(InvalidApiKeyErrorEvent apiKeyError) {
        // The dialog only informs: its button has no listener, and the user stays on this screen.
        new AlertDialog.Builder(this)
                .setTitle(R.string.invalid_api_key_title)
                .setMessage(R.string.invalid_api_key)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public void onDeviceReconnectionAttempt(DeviceReconnectionAttemptEvent event) {
        showMessage(R.string.amp_reconnecting, Style.INFO);
    }

    public void onDeviceConnectionFailed(DeviceConnectionFailedEvent event) {
        showMessage(R.string.amp_connection_failed, Style.ALERT);
    }

    /**
     * Warns that the amp runs old firmware and offers the update.
     */
    public void verifyFirmwareVersionAndWarnUserIfNeeded(OutdatedFirmwareDetectedEvent event) {
        // The warning comes first. The same dialog is also offered for forced updates and bricked
        // amps.
        showMessage(R.string.amp_firmware_outdated, Style.ALERT);
        FirmwareUpdateDialogFragment.showOnce(getSupportFragmentManager());
    }

    public void deviceHasToBeUpdated(ForceUpdateDeviceEvent forceUpdateDeviceEvent) {
        FirmwareUpdateDialogFragment.showOnce(getSupportFragmentManager());
    }

    public void tunerEngagedEvent(TunerEngagedEvent tunerEngagedEvent) {
        // No back-stack entry is added, so the tuner replaces the current screen outright.
        changeFragment(new TunerFragment(), false);
    }

    public void firmwareUpdateEngaged(FirmwareUpdateEngagedEvent firmwareUpdateEngaged) {
        changeFragment(new ProductSpecificAmpFlashFragment(), false);
    }

    public void onDeviceBrickedEvent(DeviceIsBrickedEvent deviceIsBrickedEvent) {
        FirmwareUpdateDialogFragment.showOnce(getSupportFragmentManager());
    }

    /**
     * Shows a message over the screen; it replaces a message still shown, which is out of date.
     */
    private void showMessage(int messageId, Style style) {
        Crouton.clearCroutonsForActivity(this);
        Crouton.makeText(this, messageId, style).show();
    }

    /**
     * Downloads the tone named by the last path segment of a shared link (e.g. firehawk://tone/42)
     * and opens it in the editor.
     */
    private class ToneLinkAsyncTask extends AsyncTask<Void, Void, byte[]> {

        private final Uri toneLink;
        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the
         * UI thread.
         */
        private boolean invalidToken;

        ToneLinkAsyncTask(Uri toneLink) {
            this.toneLink = toneLink;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the download, so the user sees a message at once.
            showMessage(R.string.tone_link_loading, Style.INFO);
        }

        @Override
        protected byte[] doInBackground(Void... params) {
            try {
                // A link with no path segment gives null, and parseLong throws
                // NumberFormatException for that just as for a non-number, so both cases end in
                // the first catch.
                long toneId = Long.parseLong(toneLink.getLastPathSegment());
                String token = AccountManager.getUserData(MainActivity.this).getToken();
                // The returned bytes are the preset blob that onPostExecute hands to
                // openEditorWithTone.
                return new CloudApiManager(MainActivity.this).getTone(token, toneId);
            } catch (NumberFormatException e) {
                Log.w(TAG, "No tone id in link " + toneLink);
            } catch (RetrofitError e) {
                Log.w(TAG, "Tone download failed: " + e.getMessage());
                // A guest has no token to renew; for a user the refusal means logging in again.
                invalidToken = InvalidTokenEvent.isCausedBy(e)
                        && !AccountManager.getUserData(MainActivity.this).isAnonymous();
            }
            // null stands for any failure. onPostExecute tells the failures apart through
            // invalidToken.
            return null;
        }

        @Override
        protected void onPostExecute(byte[] presetBlob) {
            // The task can outlive a finishing screen, so no fragment or message is touched then.
            if (isFinishing()) {
                return;
            }
            if (presetBlob != null) {
                // -1 is passed as the row id for a downloaded tone.
                openEditorWithTone(presetBlob, -1);
            } else if (invalidToken) {
                // Posting routes the refusal to onInvalidTokenEvent, which runs only while this
                // screen is registered on the bus.
                bus.post(new InvalidTokenEvent());
            } else {
                showMessage(R.string.tone_link_failed, Style.ALERT);
            }
        }
    }
}
