/*
 * Runs a cloud tone search when the keyboard's search action fires in the search box, and shows
 * the answer through the base fragment's list. The typed text is trimmed and sent with the id of
 * the user's latest amp. requestTones runs the query off the UI thread, and the answer returns on
 * the bus to searchResponse.
 */
package com.branera.amplifi.ui.tones;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.branera.amplifi.R;
import com.branera.amplifi.cloud.network.CloudApiManager;
import com.branera.amplifi.cloud.tones.TonesResponse;
import com.branera.amplifi.cloud.tones.TonesSearchResponseEvent;
import com.branera.amplifi.credentials.AccountManager;
import com.squareup.otto.Subscribe;

/**
 * Searches the cloud's tones by the text of the search box (run from the keyboard's search
 * action), for the user's latest amp.
 */
public class ToneSearchFragment extends ProductSpecificToneActionsFragment {

    private EditText searchText;

    @Override
    protected String getAnalyticsScreenName() {
        return "Tone Search";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tone_search_fragment, container, false);
        getActivity().setTitle(R.string.title_tone_search);
        searchText = (EditText) view.findViewById(R.id.et_tone_search);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other editor actions return false, so the EditText handles them as usual.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
                            Activity.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden before the search so it does not cover the results or
                    // the dim.
                    inputMethodManager.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
                    // Surrounding spaces are dropped, so "  blues " is sent as "blues".
                    search(searchText.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
        return view;
    }

    private void search(final String query) {
        // Read here on the UI thread while the activity is at hand; the request body runs later on
        // another thread and uses only the captured strings.
        final String deviceMidiId = String.valueOf(AccountManager.getLatestDeviceId(getActivity()));
        requestTones(new TonesRequest() {
            @Override
            public TonesResponse run(CloudApiManager cloudApiManager, String token) {
                return cloudApiManager.getTones(token, query, deviceMidiId);
            }
        });
    }

    @Override
    @Subscribe
    public void searchResponse(TonesSearchResponseEvent searchResponse) {
        super.searchResponse(searchResponse);
    }
}
