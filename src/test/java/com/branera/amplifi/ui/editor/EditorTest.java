/*
 * Drives EditorFragment inside MainActivityEx against a paired SimulatedAmp and checks that each
 * editor action changes both the EditorBuffer and the amp. Every test first calls open(), which
 * logs in or stores a guest with a new database, pairs and connects the amp, starts the activity,
 * and waits for the amp processor's sliders. Helpers reach the flow of processor blocks and the
 * child fragment in fl_editor_container, and send real touch events to sliders and the flow so the
 * views' own gesture handling runs. Results are read from the buffer, from the amp's params,
 * settings and preset JSON, from TonesContentProvider, and from the cloud through CloudApiManager.
 */
package com.branera.amplifi.ui.editor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.branera.amplifi.AmpTestSupport;
import com.branera.amplifi.R;
import com.branera.amplifi.TestUtil;
import com.branera.amplifi.TonesTestSupport;
import com.branera.amplifi.cloud.network.CloudApiManager;
import com.branera.amplifi.cloud.sync.SyncOp;
import com.branera.amplifi.cloud.tones.Tone;
import com.branera.amplifi.credentials.AccountManager;
import com.branera.amplifi.credentials.UserData;
import com.branera.amplifi.device.EditorBuffer;
import com.branera.amplifi.device.data.Database;
import com.branera.amplifi.device.data.ToneDB;
import com.branera.amplifi.device.data.TonesContentProvider;
import com.branera.amplifi.ui.MainActivityEx;
import com.branera.amplifi.ui.editor.catalog.CatalogFragment;
import com.branera.amplifi.ui.editor.flow.BlockView;
import com.branera.amplifi.ui.editor.flow.FlowView;
import com.branera.amplifi.ui.editor.processor.DevicePickerFragment;
import com.branera.amplifi.ui.editor.processor.ProcessorType;
import com.branera.amplifi.ui.editor.slider.GlobalSliderRow;
import com.branera.amplifi.ui.editor.slider.GroupSliderRow;
import com.branera.amplifi.ui.editor.slider.Slider;
import com.branera.amplifi.ui.editor.slider.SliderRow;
import com.branera.amplifi.ui.editor.slider.SlidersFragment;
import com.branera.amplifi.ui.saveinfo.SaveInfoFragment;
import com.polidea.rangeseekbar.RangeSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import standin.amp.AmpStandIn;
import standin.amp.SimulatedAmp;
import standin.cloud.CloudServer;

/**
 * The editor of the main screen with the stand-in amp online: flow, sliders, tempo, tweak, foot
 * switches, reordering, the model picker, the guitar screen and saving.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * amp, buffer, screen, main and user are set by open() and stay null until it runs.
     */
    private SimulatedAmp amp;
    private EditorBuffer buffer;
    /**
     * Kept so a test can recreate the activity, after which main must be taken from it again.
     */
    private ActivityController<MainActivityEx> screen;
    private MainActivityEx main;
    private UserData user;

    @Before
    public void setUp() {
        // Clears earlier tests' amps before open() pairs one at its fixed address.
        AmpStandIn.reset();
        // Croutons of earlier tests would hold up the message queue.
        Crouton.cancelAllCroutons();
    }

    /**
     * true stores an anonymous UserData with no token and creates its database. false logs in a
     * test user through TonesTestSupport, whose token the save tests later use for cloud calls.
     */
    private void open(boolean guest) {
        if (guest) {
            user = new UserData("guest", null, true);
            AccountManager.setUserData(app, user);
            Database.createNew(user, app);
        } else {
            user = TonesTestSupport.logIn("editor");
        }
        amp = AmpTestSupport.pairAndConnect("00:11:22:33:44:66", "Firehawk_FX", 0x200004L);
        buffer = AmpTestSupport.editorBuffer();
        screen = Robolectric.buildActivity(MainActivityEx.class).setup();
        main = screen.get();
        // The editor is expected to open on the amp processor's sliders.
        waitForSliders("amp");
    }

    private static void waitFor(BooleanSupplier condition) {
        AmpTestSupport.idleUntil(condition);
    }

    private static void idle() {
        AmpTestSupport.idleAll();
    }

    /**
     * Assumes the container holds EditorFragment; on any other screen the cast fails.
     */
    private EditorFragment editor() {
        return (EditorFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * The editor's inner screen, which can be the sliders, the model picker or the catalog list.
     */
    private Fragment child() {
        return editor().getChildFragmentManager().findFragmentById(R.id.fl_editor_container);
    }

    private View childView(int id) {
        return child().getView().findViewById(id);
    }

    private LinearLayout sliderRows() {
        Fragment child = child();
        // Returns null while the child or its view does not exist yet, so waitForSliders can poll
        // without a NullPointerException.
        return child == null || child.getView() == null ? null : (LinearLayout) child.getView().findViewById(R.id.listView1);
    }

    private void waitForSliders(final String processorNameId) {
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                // Also compares the processor name id in the child's arguments, so sliders that
                // still show the previously selected processor don't end the wait.
                return child() instanceof SlidersFragment && sliderRows() != null && sliderRows().getChildCount() > 0
                        && processorNameId.equals(child().getArguments().getString(SlidersFragment.ARGS_PROCESSOR_NAME_ID));
            }
        });
    }

    private FlowView flow() {
        return ((ProcessorFlowView) editor().getView().findViewById(R.id.flow1)).getFlowView();
    }

    private void select(String processorNameId) {
        flow().getBlockByProcessorId(processorNameId).performClick();
        waitForSliders(processorNameId);
    }

    /** The flow's blocks in order, each with its foot-switch badge when one shows. */
    private String blocks() {
        // The result is joined by List.toString, for example [variax, gate, fx1 1, ...]. A badge
        // is read only while its ll_foot_badge is visible.
        List<String> blocks = new ArrayList<String>();
        for (BlockView block : flow().getBlocks()) {
            boolean badge = block.findViewById(R.id.ll_foot_badge).getVisibility() == View.VISIBLE;
            blocks.add(block.getProcessorNameId() + (badge ? " " + text(block, R.id.tv_foot_badge) : ""));
        }
        return blocks.toString();
    }

    /**
     * Searches the slider list in order for a SliderRow whose param symbolicID matches, skipping
     * other children. A missing id fails the test with that id in the message.
     */
    private SliderRow row(String symbolicId) {
        for (int i = 0; i < sliderRows().getChildCount(); i++) {
            View view = sliderRows().getChildAt(i);
            if (view instanceof SliderRow && ((SliderRow) view).getSlider().getParam().symbolicID.equals(symbolicId)) {
                return (SliderRow) view;
            }
        }
        throw new AssertionError("no row " + symbolicId);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void touch(View view, int action, float x, float y) {
        // Uses now for both the down time and the event time, with meta state 0. The event is
        // recycled after dispatch because MotionEvent.obtain takes events from a pool.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger put on the middle of the slider and drawn to x. */
    private static void slide(Slider slider, float x) {
        // The down lands in the slider's middle, and the finger is lifted where it was moved.
        // Moving to the full width gives the top value (Drive 1.0 in the tests). The idle at the
        // end lets the change reach the buffer and the amp before any assertion.
        float y = slider.getHeight() / 2f;
        touch(slider, MotionEvent.ACTION_DOWN, slider.getWidth() / 2f, y);
        touch(slider, MotionEvent.ACTION_MOVE, x, y);
        touch(slider, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    /** Drags one block onto another's place and waits until the move is settled. */
    private void drag(String fromId, String toId) {
        FlowView flow = flow();
        BlockView from = flow.getBlockByProcessorId(fromId);
        BlockView to = flow.getBlockByProcessorId(toId);
        // Centres come from each block's getLeft and getTop, taken as positions inside the flow.
        // The events go to the flow itself, which runs the drag.
        touch(flow, MotionEvent.ACTION_DOWN, from.getLeft() + from.getWidth() / 2f, from.getTop() + from.getHeight() / 2f);
        touch(flow, MotionEvent.ACTION_MOVE, to.getLeft() + to.getWidth() / 2f, to.getTop() + to.getHeight() / 2f);
        touch(flow, MotionEvent.ACTION_UP, to.getLeft() + to.getWidth() / 2f, to.getTop() + to.getHeight() / 2f);
        // The ProcessorFlowView's second child is treated as the move's progress view. The drag
        // counts as settled once it is GONE.
        final View progress = ((ProcessorFlowView) editor().getView().findViewById(R.id.flow1)).getChildAt(1);
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return progress.getVisibility() == View.GONE;
            }
        });
    }

    /** The models of the amp's current preset, in signal order. */
    private List<String> ampChain() {
        List<String> models = new ArrayList<String>();
        // Reads the amp's own preset blob as UTF-8 JSON and collects the model of each processors
        // entry, giving the order the amp holds regardless of the editor's views.
        String preset = new String(amp.getPresetBlob(), java.nio.charset.Charset.forName("UTF-8"));
        for (JsonElement processor : new JsonParser().parse(preset).getAsJsonObject().getAsJsonArray("processors")) {
            models.add(processor.getAsJsonObject().get("model").getAsString());
        }
        return models;
    }

    /**
     * Presses the latest dialog's positive button and idles so its action is applied. The dialog
     * is returned so its message can be checked.
     */
    private AlertDialog confirmLatestDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    private boolean shows(String text) {
        // True only if the text appears in a visible view anywhere in the activity's window.
        return TestUtil.visibleTexts(main.getWindow().getDecorView()).contains(text);
    }

    @Test
    public void blocksOpenSlidersThatFollowTheBufferAndTheAmp() {
        open(false);
        // The badges give each block's foot switch: fx1 on 1, fx2 on 2, fx3 on 3 and reverb on 4.
        assertEquals("[variax, gate, volume, wah, fx1 1, fx2 2, amp, cab, compressor, eq, fx3 3, fx4, reverb 4, looper]",
                blocks());

        select("fx1");
        assertEquals("Overdrive", text(child().getView(), R.id.processorModel));
        Slider drive = row("Drive").getSlider();
        slide(drive, drive.getWidth());
        assertEquals(1.0f, (Float) buffer.getProcessorParamValue("fx1", "Drive"), 1e-4);
        assertEquals(1.0, ((Number) amp.getParam("fx1", "Drive")).doubleValue(), 1e-4);

        // A change made on the amp reaches the open slider. 0.2 shows as 2.0, the tenfold display
        // scale this test expects.
        amp.setParam("fx1", "Drive", 0.2f);
        idle();
        assertEquals(2.0f, row("Drive").getSlider().getValue(), 1e-4);
        assertEquals("2.0", text(row("Drive"), R.id.tv_slider_value));

        // Toggling the on/off button must enable fx1 in the buffer, in the amp's @enabled param
        // and in the flow block.
        childView(R.id.onOffButton).performClick();
        idle();
        assertTrue(buffer.isProcessorEnabled("fx1"));
        assertEquals(true, amp.getParam("fx1", "@enabled"));
        assertTrue(flow().getBlockByProcessorId("fx1").isEnabled());

        select("amp");
        // The amp block has no on/off button. Its amp/cab button switches the sliders to the cab
        // processor.
        assertEquals(View.GONE, childView(R.id.onOffButton).getVisibility());
        childView(R.id.ampCabButton).performClick();
        waitForSliders("cab");
        assertEquals("Cab", text(child().getView(), R.id.tv_processor_type));
        assertNotNull(row("EarlyReflections"));
    }

    @Test
    public void tempoSyncSwitchesTheRowAndTapTempoSetsTheTempo() {
        open(false);
        select("fx3");
        View bpmRow = childView(R.id.bpmRow);
        // The BPM row stays hidden until tempo sync is on.
        assertEquals(View.GONE, bpmRow.getVisibility());
        GroupSliderRow time = (GroupSliderRow) row("Time");

        time.findViewById(R.id.tb_tempo_sync).performClick();
        idle();
        assertEquals(true, buffer.getProcessorTempoSyncParamValue("fx3"));
        assertEquals(true, amp.getParam("fx3", "@temposync"));
        assertEquals(View.VISIBLE, bpmRow.getVisibility());
        // With sync on, the same Time row now answers for TimeNote and shows a note image; no new
        // row is added.
        assertSame(time, row("TimeNote"));
        assertEquals(View.VISIBLE, time.findViewById(R.id.noteImage).getVisibility());

        // Four taps 400 ms apart: 150 BPM.
        long start = SystemClock.uptimeMillis();
        // advanceBy moves the clock to exactly start + 400·i, however long the clicks took, so the
        // taps land at 0, 400, 800 and 1200 ms. Three 400 ms gaps give 60000 / 400 = 150 BPM.
        for (int i = 1; i <= 4; i++) {
            bpmRow.findViewById(R.id.bpmButton).performClick();
            ShadowSystemClock.advanceBy(Duration.ofMillis(start + 400 * i - SystemClock.uptimeMillis()));
        }
        idle();
        assertEquals(150f, buffer.getTempo(), 1e-3);
        assertEquals(150f, ((Number) amp.getParam("global", "@tempo")).floatValue(), 1e-3);
        assertEquals("150.0 BPM", text(bpmRow, R.id.tv_tempo_value));

        // Tapping the tempo value opens a dialog whose view is an EditText. Confirming 90 there
        // sets the tempo.
        bpmRow.findViewById(R.id.ll_tempo_value).performClick();
        idle();
        ((EditText) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView()).setText("90");
        confirmLatestDialog();
        assertEquals(90f, buffer.getTempo(), 1e-3);
    }

    @Test
    public void longPressAssignsTheTweakAndFootSwitchesFollowTaps() {
        open(false);
        select("fx1");
        SliderRow drive = row("Drive");
        // A long press asks whether Drive should become the tweak. Confirming it sets the buffer's
        // tweak group to fx1 and the amp's @tweakparam to Drive.
        assertTrue(drive.getSlider().performLongClick());
        AlertDialog dialog = confirmLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Drive of Overdrive"));
        assertEquals("fx1", buffer.getTweakGroup());
        assertEquals("Drive", amp.getParam("global", "@tweakparam"));
        assertEquals(View.VISIBLE, drive.findViewById(R.id.ll_tweak_group).getVisibility());

        RangeSeekBar range = (RangeSeekBar) drive.findViewById(R.id.rsb_tweak);
        // The range's top level is set to half its maximum, which reads as a tweak max of 0.5 once
        // the mode switch is pressed. Pressing the switch also turns on the pedal 2 assignment.
        range.setMaxLevel(range.getMax() / 2);
        drive.findViewById(R.id.sw_tweak_mode).performClick();
        idle();
        assertEquals(0.5f, buffer.getTweakMaxValue(), 1e-3);
        assertTrue(buffer.getPedal2Assign());

        // FS5 takes fx1 away from FS1; a second tap frees it.
        FootSwitchView footSwitches = (FootSwitchView) childView(R.id.fsv_group);
        assertEquals(View.VISIBLE, childView(R.id.ll_footswitch_panel).getVisibility());
        // Child 4 is the fifth switch, counted from zero. The move is checked in the buffer, in
        // the amp and in the badge, which then reads 5.
        footSwitches.getChildAt(4).performClick();
        idle();
        assertEquals("", buffer.getFootSwitchGroup("@fs1group"));
        assertEquals("fx1", amp.getParam("global", "@fs5group"));
        assertTrue(blocks().contains("fx1 5"));
        footSwitches.getChildAt(4).performClick();
        idle();
        assertEquals("", buffer.getFootSwitchGroup("@fs5group"));
        // With no switch left, fx1 appears without a badge, next to fx2, which is still on 2.
        assertTrue(blocks().contains("fx1, fx2 2"));
    }

    @Test
    public void dragDropsOnlyWhereAllowedAndTheAmpFollows() {
        open(false);
        String before = blocks();
        List<String> chain = ampChain();

        // Dropping on gate is refused, so both the flow and the amp's chain stay as they were.
        drag("fx1", "gate");
        assertEquals(before, blocks());
        assertEquals(chain, ampChain());

        // Dropping fx1 on fx2 swaps their contents: the slots keep their names, but models and
        // switch badges trade places. fx2 now holds StompOverdrive, and the amp's chain puts
        // ModChorus first.
        drag("fx1", "fx2");
        assertTrue(blocks(), blocks().contains("wah, fx1 2, fx2 1, amp"));
        chain = ampChain();
        assertTrue(chain.indexOf("ModChorus") < chain.indexOf("StompOverdrive"));
        assertEquals("StompOverdrive", buffer.getProcessorModel("fx2").getSymbolicID());

        // While the amp refuses moves, a drag back is undone: the flow keeps the order from before
        // and the amp's chain is unchanged.
        amp.setRefuseMoves(true);
        drag("fx2", "fx1");
        assertTrue(blocks(), blocks().contains("wah, fx1 2, fx2 1, amp"));
        assertEquals(chain, ampChain());
        // The flow draws the blocks in the restored order.
        List<BlockView> drawn = new ArrayList<BlockView>(flow().getBlocks());
        // Sorting by top and then left gives screen order. Equality with getBlocks means the
        // layout matches the restored order.
        drawn.sort(Comparator.comparingInt(BlockView::getTop).thenComparingInt(BlockView::getLeft));
        assertEquals(flow().getBlocks(), drawn);
    }

    @Test
    public void pickerChangesTheModelFromItsCatalogs() {
        open(false);
        select("fx1");
        // The processor image opens DevicePickerFragment on the category of fx1's current model.
        childView(R.id.iv_processor).performClick();
        idle();
        assertTrue(child() instanceof DevicePickerFragment);
        assertEquals("Drives & Dynamics", text(child().getView(), R.id.tv_picker_title));
        GridView grid = (GridView) childView(R.id.gv_processor_models);
        List<String> models = new ArrayList<String>();
        // Each grid item is built through the adapter and read as its label, followed by [HD] when
        // the HD badge is visible.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View model = grid.getAdapter().getView(i, null, grid);
            models.add(text(model, R.id.tv_processor_label)
                    + (model.findViewById(R.id.iv_hd_badge).getVisibility() == View.VISIBLE ? " [HD]" : ""));
        }
        assertEquals("[Overdrive, Fuzz, Studio Comp, Distortion HD [HD]]", models.toString());

        // Position 1 is Fuzz in the list above. The view argument can be null because the click is
        // taken by position.
        grid.performItemClick(null, 1, 0);
        waitForSliders("fx1");
        assertEquals("StompFuzz", amp.getParam("fx1", "@model"));
        assertEquals("Fuzz", text(child().getView(), R.id.processorModel));

        childView(R.id.iv_processor).performClick();
        idle();
        childView(R.id.bt_catalogs).performClick();
        idle();
        assertTrue(child() instanceof CatalogFragment);
        ((ListView) childView(R.id.lv_catalogs)).performItemClick(null, 2, 2);
        idle();
        // The picker is still open on its catalog after a rotation.
        main = screen.recreate().get();
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return child() instanceof DevicePickerFragment && child().getView() != null
                        && ((GridView) childView(R.id.gv_processor_models)).getCount() > 0;
            }
        });
        assertEquals("Delays", text(child().getView(), R.id.tv_picker_title));
        ((GridView) childView(R.id.gv_processor_models)).performItemClick(null, 3, 0);
        // Position 3 in that catalog is HDDelayDual. Choosing it makes the preset HD and the fx1
        // block a DELAY_HD.
        waitForSliders("fx1");
        assertEquals("HDDelayDual", amp.getParam("fx1", "@model"));
        assertTrue(buffer.isHDPreset());
        assertEquals(ProcessorType.DELAY_HD, flow().getBlockByProcessorId("fx1").getType());
    }

    @Test
    public void guitarScreenEnablesSliderGroupsByGuitarModel() {
        open(false);
        // Under this VariaxConnected value, the variax block is enabled and both the tuning and
        // mag mode rows are enabled.
        amp.setSetting("VariaxConnected", 458757L);
        idle();
        assertTrue(flow().getBlockByProcessorId("variax").isEnabled());
        select("variax");
        assertEquals("Variax HD", text(child().getView(), R.id.processorModel));
        assertTrue(row("@string1tuning").isEnabled());
        assertTrue(row("@modelmagmode").isEnabled());

        // Under this other value, the tuning and variax model rows turn disabled while the tone
        // knob row stays enabled.
        amp.setSetting("VariaxConnected", 458753L);
        idle();
        assertFalse(row("@string1tuning").isEnabled());
        assertFalse(row("@variaxmodel").isEnabled());
        assertTrue(row("@toneknob").isEnabled());

        // The list's first row is a GlobalSliderRow. Sliding it fully right sets the amp's
        // VariaxSettings to true.
        Slider modelControlledBy = ((GlobalSliderRow) sliderRows().getChildAt(0)).getSlider();
        slide(modelControlledBy, modelControlledBy.getWidth());
        assertEquals(true, amp.getSetting("VariaxSettings"));
    }

    @Test
    public void saveStoresTheToneInMyTonesAndOnTheCloud() throws Exception {
        open(false);
        shadowOf(main).clickMenuItem(R.id.mi_save);
        idle();
        final Fragment screen = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(screen instanceof SaveInfoFragment);
        EditText name = (EditText) screen.getView().findViewById(R.id.et_tone_name);
        // A name made only of a space is rejected as empty, and the message is found among the
        // visible texts.
        name.setText(" ");
        screen.getView().findViewById(R.id.bt_save).performClick();
        idle();
        assertTrue(shows(app.getString(R.string.device_validation_empty_name)));

        // A preset read from the amp is saved as a new tone, under the name the dialog confirms.
        name.setText("Editor Tone");
        screen.getView().findViewById(R.id.bt_save).performClick();
        idle();
        confirmLatestDialog();
        // Being back on EditorFragment marks the end of the save.
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof EditorFragment;
            }
        });

        // The first tone in the provider for the test user is the saved one, and the buffer now
        // refers to its row id.
        Cursor tones = TonesContentProvider.getTones(app, false, null, "editor");
        assertTrue(tones.moveToFirst());
        ToneDB stored = Database.createFromCursor(tones);
        tones.close();
        assertEquals("Editor Tone", stored.getMetaName());
        assertEquals(stored.getRowId(), buffer.getLoadedToneRowid());
        // Its cloud copy, listed with the user's token, must share the tone id and name and have
        // the user as author.
        Tone uploaded = new CloudApiManager(app).getMyTones(user.getToken(), false).get(0);
        assertEquals(stored.getToneId(), uploaded.getId());
        assertEquals("Editor Tone", uploaded.getName());
        assertEquals("editor", uploaded.getAuthor());
    }

    /** Saves the tone loaded from My Tones under this name through the save screen, back to the editor. */
    private void saveLoadedToneAs(String name) {
        // Unlike saving a preset read from the amp, no confirmation dialog is pressed here.
        // Returning to EditorFragment alone marks the end.
        shadowOf(main).clickMenuItem(R.id.mi_save);
        idle();
        View form = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        ((EditText) form.findViewById(R.id.et_tone_name)).setText(name);
        form.findViewById(R.id.bt_save).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof EditorFragment);
    }

    @Test
    public void savingALoadedNonHdToneUpdatesItsRowAndKeepsItNonHd() {
        open(false);
        // Stores a non-HD tone for the test user and loads its preset with that row id, so the
        // save has a row to update.
        long rowId = TonesTestSupport.saveTone("editor", "Old Name", false, false);
        main.openEditorWithTone(TonesTestSupport.preset("Old Name", "", "", false), rowId);
        idle();
        waitForSliders("amp");
        saveLoadedToneAs("New Name");

        Cursor tones = TonesContentProvider.getTones(app, false, null, "editor");
        // Still one row: saving a loaded tone updates that row instead of adding another.
        assertEquals(1, tones.getCount());
        tones.close();
        ToneDB row = TonesContentProvider.getToneDBByRowId(app, rowId, "editor");
        assertEquals("New Name", row.getMetaName());
        assertFalse(row.isHD());
        // The updated row has received a positive tone id.
        assertTrue(row.getToneId() > 0);
    }

    @Test
    public void savingAToneOfAnotherUserUploadsItAsTheUsersOwn() throws Exception {
        // The cloud is reset before logging in, so the tone saved later is the only one in the
        // user's list.
        CloudServer.start().reset();
        open(false);
        byte[] fetched = TonesTestSupport.preset("Frank Lead", "", "", false);
        // This tone belongs to another cloud user.
        long franksId = CloudServer.start().addTone("frank", fetched, true);
        long rowId = TonesTestSupport.saveTone("editor", "Frank Lead", false, false);
        // The local row gets that user's tone id and SyncOp.NONE, as if it had been downloaded
        // from the cloud.
        ContentValues download = new ContentValues();
        download.put(Database.DB_TONE_META_TONE_ID, franksId);
        download.put(Database.DB_SYNC_OP, SyncOp.NONE.ordinal());
        TonesContentProvider.updateToneByRowId(app, rowId, download, "editor");
        main.openEditorWithTone(fetched, rowId);
        waitForSliders("amp");
        saveLoadedToneAs("My Lead");

        ToneDB row = TonesContentProvider.getToneDBByRowId(app, rowId, "editor");
        // After saving, the row points to a new tone that the user owns, with nothing left to
        // sync, while the other user's tone keeps its original name.
        assertEquals(SyncOp.NONE, row.getSyncOp());
        CloudApiManager cloud = new CloudApiManager(app);
        Tone own = cloud.getMyTones(user.getToken(), false).get(0);
        assertEquals(own.getId(), row.getToneId());
        assertEquals("My Lead", own.getName());
        assertTrue(new String(cloud.getTone(user.getToken(), franksId), "UTF-8").contains("Frank Lead"));
    }

    @Test
    public void guestSavesToTheAmpOnlyWhenDirty() {
        open(true);
        // The menu is read once, and the same items are checked again after each change.
        Menu menu = shadowOf(main).getOptionsMenu();
        // A guest can't use the normal save, and the save-to-amp item stays hidden while the
        // buffer is clean.
        assertFalse(menu.findItem(R.id.mi_save).isEnabled());
        assertFalse(menu.findItem(R.id.mi_save_to_hw_offline).isVisible());

        select("fx1");
        Slider drive = row("Drive").getSlider();
        // Moving Drive makes the buffer dirty, which shows the save-to-amp item.
        slide(drive, drive.getWidth());
        assertTrue(menu.findItem(R.id.mi_save_to_hw_offline).isVisible());

        shadowOf(main).clickMenuItem(R.id.mi_save_to_hw_offline);
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return shows(app.getString(R.string.tone_saved_to_hw));
            }
        });
        // Saving clears the dirty flag and hides the item again. It also writes the preset into
        // the amp's slot at the buffer's hardware preset index, with Drive at 1.0 in its JSON.
        assertFalse(buffer.isDirty());
        assertFalse(menu.findItem(R.id.mi_save_to_hw_offline).isVisible());
        String stored = new String(amp.getStoredPreset(buffer.getHardwareLoadedPresetIndex()),
                java.nio.charset.Charset.forName("UTF-8"));
        assertTrue(stored.contains("\"Drive\":1.0"));
    }
}
