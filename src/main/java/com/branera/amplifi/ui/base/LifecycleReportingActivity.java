/*
 * Base for the app's injected support activities that forwards four lifecycle steps to
 * MainApplication. Creation and resume are reported after the framework's call, while pause and
 * destruction are reported before it. The application therefore sees an activity as active only
 * between a finished onResume and the start of onPause.
 */
package com.branera.amplifi.ui.base;

import android.os.Bundle;

import com.branera.amplifi.MainApplication;

import roboguice.activity.RoboFragmentActivity;

/**
 * Injected support activity that reports its creation, resume, pause and destruction to
 * MainApplication, which tells from them when the app goes to the background.
 */
public abstract class LifecycleReportingActivity extends RoboFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MainApplication) getApplication()).activityCreated(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((MainApplication) getApplication()).activityResumed(this);
    }

    @Override
    protected void onPause() {
        ((MainApplication) getApplication()).activityPaused(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        ((MainApplication) getApplication()).activityDestroyed(this);
        super.onDestroy();
    }
}
