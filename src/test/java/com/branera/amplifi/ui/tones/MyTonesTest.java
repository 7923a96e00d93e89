/*
 * Exercises the My Tones list on tones saved for one logged-in user: three tones, with the first
 * saved with a true third argument and the third with a true fourth argument. Setup keeps the row
 * ids of the first two, shows the list and waits for its rows, so every test starts with those two
 * rows in place. The tests check the HD mark, loading a tone by tap, the favourites and search
 * filters, opening a tone in the editor from the arrow, and deleting and copying tones in select
 * mode together with the sync op each one leaves.
 */
package com.branera.amplifi.ui.tones;

import static com.branera.amplifi.TonesTestSupport.row;
import static com.branera.amplifi.TonesTestSupport.rowTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.branera.amplifi.AmpTestSupport;
import com.branera.amplifi.R;
import com.branera.amplifi.TonesTestSupport;
import com.branera.amplifi.cloud.sync.SyncOp;
import com.branera.amplifi.device.EditorBuffer;
import com.branera.amplifi.device.data.ToneDB;
import com.branera.amplifi.device.data.TonesContentProvider;
import com.branera.amplifi.ui.MainActivityEx;
import com.branera.amplifi.ui.editor.EditorFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.amp.AmpStandIn;
import standin.cloud.CloudServer;

/** My Tones. */
@RunWith(RobolectricTestRunner.class)
public class MyTonesTest {

    private Application app;
    private EditorBuffer buffer;
    /**
     * These hold the row ids that saveTone returns; they are passed as item ids in clicks and used
     * for database lookups.
     */
    private long clean;
    private long road;
    private MainActivityEx main;
    private ListView list;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AmpStandIn.reset();
        CloudServer.start().reset();
        // Tests read the loaded tone and its name from this buffer after taps and arrow clicks.
        buffer = AmpTestSupport.editorBuffer();
        AmpTestSupport.waitOffline();
        TonesTestSupport.logIn("dave");
        clean = TonesTestSupport.saveTone("dave", "Clean Sky", true, false);
        road = TonesTestSupport.saveTone("dave", "Dirty Road", false, false);
        TonesTestSupport.saveTone("dave", "Fav Lead", false, true);
        main = TonesTestSupport.startMain();
        TonesTestSupport.show(main, new MyTonesFragment());
        list = (ListView) main.findViewById(R.id.lv_my_tones);
        // The list fills asynchronously, so setup waits until exactly these two rows are shown.
        waitForRows("Clean Sky", "Dirty Road");
    }

    @Test
    public void listsToneNamesWithHdMarkHighlightsTheLoadedOneAndFilters() {
        // Row 0 is the tone saved with a true third argument and shows the HD indicator; row 1
        // hides it as INVISIBLE, not GONE.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.hd_indicator).getVisibility());
        assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.hd_indicator).getVisibility());

        // A tap loads the tone into the buffer; its row gets the speaker and the highlight.
        list.performItemClick(row(list, 1), 1, road);
        // The tapped row's id ends up as the buffer's loaded row id, and its name as the buffer's
        // meta name.
        assertEquals(road, buffer.getLoadedToneRowid());
        assertEquals("Dirty Road", buffer.getMetaName());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.speaker_icon).getVisibility());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.speaker_icon).getVisibility());

        ((CheckBox) main.findViewById(R.id.cb_favourites)).setChecked(true);
        // With the favourites box checked, only the third tone is listed.
        waitForRows("Fav Lead");
        ((CheckBox) main.findViewById(R.id.cb_favourites)).setChecked(false);
        ((EditText) main.findViewById(R.id.et_my_tones_search)).setText("road");
        // The lowercase query "road" matches "Dirty Road".
        waitForRows("Dirty Road");
        ((EditText) main.findViewById(R.id.et_my_tones_search)).setText("nothing like it");
        // Called with no names, this waits for an empty list, after which the empty-list message
        // must be visible.
        waitForRows();
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_my_tones_empty).getVisibility());
    }

    @Test
    public void arrowOpensToneInEditorAndSelectedTonesAreDeletedAndCopied() {
        // Clicking the arrow, not the row, opens the tone in the editor and loads it into the
        // buffer.
        row(list, 0).findViewById(R.id.right_arrow_icon).performClick();
        AmpTestSupport.idleAll();
        assertTrue(TonesTestSupport.shownScreen(main) instanceof EditorFragment);
        assertEquals(clean, buffer.getLoadedToneRowid());
        assertEquals("Clean Sky", buffer.getMetaName());

        TonesTestSupport.show(main, new MyTonesFragment());
        // The fragment is shown again, which replaces its views, so the list is looked up anew.
        list = (ListView) main.findViewById(R.id.lv_my_tones);
        waitForRows("Clean Sky", "Dirty Road");
        // In select mode, a tap checks the row's checkbox instead of loading the tone.
        main.findViewById(R.id.btn_select).performClick();
        list.performItemClick(row(list, 0), 0, clean);
        assertTrue(((CheckBox) row(list, 0).findViewById(R.id.checkbox)).isChecked());
        main.findViewById(R.id.btn_delete_tones).performClick();
        waitForRows("Dirty Road");
        // The deleted tone is still in the database, marked with SyncOp.DELETED.
        assertEquals(SyncOp.DELETED, TonesContentProvider.getToneDBByRowId(app, clean, "dave").getSyncOp());

        main.findViewById(R.id.btn_select).performClick();
        list.performItemClick(row(list, 0), 0, road);
        main.findViewById(R.id.btn_copy_tones).performClick();
        waitForRows("Dirty Road", "Dirty Road copy");
        // Tapping row 1 loads the copy; its id is passed as 0, and the copy is then found through
        // the buffer's loaded row id.
        list.performItemClick(row(list, 1), 1, 0);
        ToneDB copy = TonesContentProvider.getToneDBByRowId(app, buffer.getLoadedToneRowid(), "dave");
        assertEquals("Dirty Road copy", copy.getMetaName());
        assertEquals("Dirty Road copy", buffer.getMetaName());
        // The new copy is marked ADDED.
        assertEquals(SyncOp.ADDED, copy.getSyncOp());
    }

    /** Each row shows its tone's name and the open button's word. */
    private void waitForRows(String... names) {
        // Each expected row is "name|open word"; with no names the list is empty, which waits for
        // an empty list.
        List<String> rows = new ArrayList<String>();
        for (String name : names) {
            rows.add(name + "|" + app.getString(R.string.tone_open));
        }
        AmpTestSupport.idleUntil(() -> rowTexts(list).equals(rows));
    }
}
