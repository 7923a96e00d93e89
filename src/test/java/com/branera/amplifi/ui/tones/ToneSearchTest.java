/*
 * Runs the tone search screen under Robolectric against a CloudServer seeded with two tones. A
 * query that matches nothing must show the empty view. A query for "crunch" must list one row,
 * whose rating bar is then tapped twice and whose open arrow is tapped twice. Every cloud step is
 * asynchronous, so each one is followed by AmpTestSupport.idleUntil polling a condition.
 */
package com.branera.amplifi.ui.tones;

import static com.branera.amplifi.TonesTestSupport.row;
import static com.branera.amplifi.TonesTestSupport.rowTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.branera.amplifi.AmpTestSupport;
import com.branera.amplifi.R;
import com.branera.amplifi.TonesTestSupport;
import com.branera.amplifi.cloud.network.CloudApiManager;
import com.branera.amplifi.cloud.tones.Tone;
import com.branera.amplifi.credentials.UserData;
import com.branera.amplifi.device.EditorBuffer;
import com.branera.amplifi.device.data.ToneDB;
import com.branera.amplifi.device.data.TonesContentProvider;
import com.branera.amplifi.ui.MainActivityEx;
import com.branera.amplifi.ui.custom.TwoColorRatingBar;
import com.branera.amplifi.ui.editor.EditorFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import standin.amp.AmpStandIn;
import standin.cloud.CloudServer;

/** Tone search. */
@RunWith(RobolectricTestRunner.class)
public class ToneSearchTest {

    @Test
    public void findsCloudTonesRatesClearsDownloadsAndOpens() {
        Application app = RuntimeEnvironment.getApplication();
        // Static state is cleared before any data is added, so tones, users and amps from earlier
        // tests cannot leak into this one.
        AmpStandIn.reset();
        CloudServer cloud = CloudServer.start();
        cloud.reset();
        EditorBuffer buffer = AmpTestSupport.editorBuffer();
        AmpTestSupport.waitOffline();
        cloud.addUser("alice", "pw", "alice@example.com");
        // This remote id links the cloud tone to its downloaded local copy, which is looked up
        // later by remote id and user name.
        long crunch = cloud.addTone("alice", TonesTestSupport.preset("Crunch Lead", "", "", true), true);
        cloud.addTone("alice", TonesTestSupport.preset("Ambient Pad", "", "", false), true);
        // Ratings and downloads below belong to this logged-in user, not to the tone's owner.
        final UserData bob = TonesTestSupport.logIn("bob");
        MainActivityEx main = TonesTestSupport.startMain();
        TonesTestSupport.show(main, new ToneSearchFragment());
        final ListView list = (ListView) main.findViewById(R.id.lv_tones);
        EditText search = (EditText) main.findViewById(R.id.et_tone_search);

        search.setText("zzz");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AmpTestSupport.idleUntil(() -> main.findViewById(R.id.tv_no_tones).getVisibility() == View.VISIBLE);
        assertEquals(Collections.emptyList(), rowTexts(list));

        search.setText("crunch");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AmpTestSupport.idleUntil(() -> rowTexts(list).equals(Arrays.asList("Crunch Lead|someone|Open")));
        assertEquals(View.GONE, main.findViewById(R.id.v_search_dim).getVisibility());
        View row = row(list, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.hd_indicator).getVisibility());

        // Four stars, then the same star again clears the rating.
        row.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Measuring at an exact 1080 px width and then laying out gives the rating bar a real
        // width. Without layout, getWidth is 0 and the tap x would be only the left padding.
        row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
        TwoColorRatingBar stars = (TwoColorRatingBar) row.findViewById(R.id.rb_tone_rating);
        // The tap lands 70% across the width between the paddings. For example, paddings of 0 and
        // a width of 1000 give x = 700, which falls in the fourth of five equal star spans (600 to
        // 800) if the bar shows five stars.
        float fourthStar = stars.getPaddingLeft() + (stars.getWidth() - stars.getPaddingLeft()
                - stars.getPaddingRight()) * 0.7f;
        tap(stars, fourthStar);
        assertEquals(4f, stars.getRating(), 0f);
        // The rating reaches the cloud asynchronously, so the test polls the server's copy until
        // it holds the new value.
        AmpTestSupport.idleUntil(() -> userRating(bob, "crunch") == 4);
        tap(stars, fourthStar);
        AmpTestSupport.idleUntil(() -> userRating(bob, "crunch") == 0);

        // The arrow downloads the tone into My Tones, a second tap opens it.
        row.findViewById(R.id.iv_open_tone_arrow).performClick();
        // Waiting on both the saved row and the dim view going away keeps the asserts below from
        // racing the download.
        AmpTestSupport.idleUntil(() -> TonesContentProvider.getToneDBByRemoteId(app, crunch, "bob") != null
                && main.findViewById(R.id.v_search_dim).getVisibility() == View.GONE);
        ToneDB saved = TonesContentProvider.getToneDBByRemoteId(app, crunch, "bob");
        assertEquals("Crunch Lead", saved.getMetaName());
        assertTrue(saved.isHD());
        row.findViewById(R.id.iv_open_tone_arrow).performClick();
        AmpTestSupport.idleAll();
        assertTrue(TonesTestSupport.shownScreen(main) instanceof EditorFragment);
        // Equal row ids show that the editor loaded the local copy saved by the first tap.
        assertEquals(saved.getRowId(), buffer.getLoadedToneRowid());
        assertEquals("Crunch Lead", buffer.getMetaName());
    }

    /**
     * Dispatches a down and then an up, with one timestamp, at (x, 5) directly to the view, so no
     * parent sees or intercepts them.
     */
    private static void tap(View view, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
    }

    /**
     * Reads the rating back from the cloud rather than from the UI. It searches with the user's
     * token and takes the first tone returned, so the search text must put the rated tone first.
     */
    private static int userRating(UserData user, String search) {
        Tone tone = new CloudApiManager(RuntimeEnvironment.getApplication())
                .getTones(user.getToken(), search, null).getTones().get(0);
        return tone.getUserRating();
    }
}
