/*
 * Start-up screen that waits for EditorBuffer's offline initialization and then runs
 * openNextScreen exactly once. It learns of the initialization either from the buffer on resume or
 * from OfflineInitializedEvent on the bus. openNextScreen picks the main screen or login by
 * whether AccountManager holds a user, copies a VIEW link that the subclass accepts onto the new
 * intent, and finishes the splash. Subclasses decide only which links count.
 */
package com.branera.amplifi.ui.base;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.inject.Inject;
import com.branera.amplifi.R;
import com.branera.amplifi.credentials.AccountManager;
import com.branera.amplifi.device.EditorBuffer;
import com.branera.amplifi.device.events.OfflineInitializedEvent;
import com.branera.amplifi.helpers.MainThreadBus;
import com.branera.amplifi.ui.MainActivityEx;
import com.branera.amplifi.ui.login.LoginActivity;

/**
 * First screen: waits until the offline device is initialized, then opens the main screen when
 * a user is stored, otherwise the login screen. A shared tone link that the product accepts is
 * handed on as the next screen's intent data; any other link is refused.
 */
public abstract class SplashActivity extends LifecycleReportingActivity {

    private static final String TAG = SplashActivity.class.getSimpleName();

    @Inject
    protected MainThreadBus bus;

    @Inject
    protected EditorBuffer editorBuffer;

    /**
     * Guards against opening twice when the check in onResume and the bus event both fire.
     */
    private boolean nextScreenOpened;

    /**
     * Whether the link in a VIEW intent is a shared tone link of this product.
     */
    protected abstract boolean isCorrectToneScheme(Intent intent);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_activity);
    }

    @Override
    protected void onResume() {
        super.onResume();
        bus.register(this);
        // The event may have been posted before this screen listened.
        if (editorBuffer.isInitialized()) {
            openNextScreen();
        }
    }

    @Override
    protected void onPause() {
        bus.unregister(this);
        super.onPause();
    }

    public void onOfflineInitialized(OfflineInitializedEvent event) {
        openNextScreen();
    }

    private void openNextScreen() {
        if (nextScreenOpened) {
            return;
        }
        // Set before anything is started, so a second call made meanwhile returns at once.
        nextScreenOpened = true;

        Intent next;
        if (AccountManager.getUserData(this) != null) {
            // A main screen already running takes the intent (onNewIntent): one at a time.
            next = new Intent(this, MainActivityEx.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            next = new Intent(this, LoginActivity.class);
        }

        Intent intent = getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            if (isCorrectToneScheme(intent)) {
                Log.d(TAG, "Handing on tone link " + intent.getDataString());
                next.setData(intent.getData());
            } else {
                // A refused link is dropped, but the next screen still opens, without data.
                Log.d(TAG, "Refusing link " + intent.getDataString());
                Toast.makeText(this, R.string.link_not_supported, Toast.LENGTH_LONG).show();
            }
        }

        startActivity(next);
        // finish removes the splash, so Back from the next screen does not come back here.
        finish();
    }
}
