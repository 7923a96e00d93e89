/*
 * Base for injected support fragments. Each resume, after the framework's own, sends the
 * subclass's screen name to MainApplication's analytics, so a screen shown again by Back is
 * recorded again. The activity's application must be MainApplication.
 */
package com.branera.amplifi.ui.base;

import com.branera.amplifi.MainApplication;

import roboguice.fragment.RoboFragment;

/**
 * Injected support fragment that records its screen name with the application's analytics
 * tracker each time it comes to the front.
 */
public abstract class AnalyticsRoboFragment extends RoboFragment {

    /**
     * Name under which this screen is recorded.
     */
    protected abstract String getAnalyticsScreenName();

    @Override
    public void onResume() {
        super.onResume();
        ((MainApplication) getActivity().getApplication()).recordScreenName(getAnalyticsScreenName());
    }
}
