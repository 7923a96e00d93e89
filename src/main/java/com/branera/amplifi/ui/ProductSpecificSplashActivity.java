/*
 * Splash screen variant that accepts launch intents for either of two tone schemes and re-exposes
 * the offline initialisation handler to the bus.
 */
package com.branera.amplifi.ui;

import android.content.Intent;

import com.branera.amplifi.device.events.OfflineInitializedEvent;
import com.branera.amplifi.ui.base.SplashActivity;
import com.squareup.otto.Subscribe;

public class ProductSpecificSplashActivity extends SplashActivity {
    private static final String FIREHAWK_SCHEME = "firehawk";
    private static final String AMPLIFI_SCHEME = "amplifi";

    @Override
    protected boolean isCorrectToneScheme(Intent intent) {
        return intent.getDataString().contains(FIREHAWK_SCHEME) || intent.getDataString().contains(AMPLIFI_SCHEME);
    }

    @Override
    @Subscribe
    public void onOfflineInitialized(OfflineInitializedEvent event) {
        super.onOfflineInitialized(event);
    }
}
