/*
 * Steps through the TutorialScreens values one per button tap, showing each screen's image and a
 * "page / total" label. The index survives recreation through the saved state. A tap past the last
 * screen records the tour as seen through AccountManager and closes with RESULT_OK.
 */
package com.branera.amplifi.ui.tutorial;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.branera.amplifi.R;
import com.branera.amplifi.credentials.AccountManager;
import com.branera.amplifi.ui.base.LifecycleReportingActivity;

/**
 * First-run tour: shows the TutorialScreens in declaration order. After the last one the tour
 * is marked as seen and the screen finishes with RESULT_OK.
 */
public class TutorialActivity extends LifecycleReportingActivity {

    private static final String STATE_PAGE = "page";

    private ImageView tourImage;
    private TextView pageLabel;
    private Button nextButton;
    private int page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_activity);

        tourImage = (ImageView) findViewById(R.id.iv_tour);
        pageLabel = (TextView) findViewById(R.id.tv_tour_page);
        nextButton = (Button) findViewById(R.id.btn_tour_next);

        // The page is restored before showPage so a recreated screen stays on its page; a fresh
        // start leaves it at 0.
        if (savedInstanceState != null) {
            page = savedInstanceState.getInt(STATE_PAGE);
        }
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
        showPage();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_PAGE, page);
    }

    private void next() {
        // With 4 screens, taps on pages 0 to 2 advance, and a tap on page 3 ends the tour.
        if (page < TutorialScreens.values().length - 1) {
            page++;
            showPage();
        } else {
            AccountManager.setTutorialSeen(this, true);
            setResult(RESULT_OK);
            finish();
        }
    }

    private void showPage() {
        TutorialScreens screen = TutorialScreens.values()[page];
        tourImage.setImageResource(screen.getDrawableId());
        // The label is one-based for display, so page 0 of 4 reads "1 / 4".
        pageLabel.setText((page + 1) + " / " + TutorialScreens.values().length);
        // The last page's button reads tour_done, matching next, which finishes the tour from
        // there.
        nextButton.setText(page == TutorialScreens.values().length - 1 ? R.string.tour_done : R.string.tour_next);
    }
}
