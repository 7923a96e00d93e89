package com.branera.amplifi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.branera.amplifi.TonesTestSupport.shownScreen;
import static com.branera.amplifi.TonesTestSupport.startMain;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.branera.amplifi.AmpTestSupport;
import com.branera.amplifi.EnvironmentSettings;
import com.branera.amplifi.R;
import com.branera.amplifi.TestUtil;
import com.branera.amplifi.TonesTestSupport;
import com.branera.amplifi.credentials.AccountManager;
import com.branera.amplifi.credentials.UserData;
import com.branera.amplifi.device.EditorBuffer;
import com.branera.amplifi.ui.drawer.DrawerItems;
import com.branera.amplifi.ui.drawer.ItemType;
import com.branera.amplifi.ui.editor.EditorFragment;
import com.branera.amplifi.ui.login.LoginActivity;
import com.branera.amplifi.ui.music.MusicLibraryFragment;
import com.branera.amplifi.ui.settings.ProductSpecificSettingsFragment;
import com.branera.amplifi.ui.tones.MyTonesFragment;
import com.branera.amplifi.ui.tones.ToneSearchFragment;
import com.branera.amplifi.ui.tuner.TunerFragment;
import com.branera.amplifi.ui.volume.ProductSpecificVolumeFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import standin.amp.AmpStandIn;
import standin.amp.SimulatedAmp;

/** Main screen, drawer and their reactions to amp and cloud events. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Address of the normal amp that most tests pair and connect.
     */
    private static final String FX = "00:00:00:00:00:01";
    /**
     * Address used only for the amp that is set to bricked.
     */
    private static final String BRICKED = "00:00:00:00:00:02";

    private Application app;
    private EditorBuffer buffer;

    @Before
    public void setUp() {
        // Crouton's message queue is static; one left from an earlier test would hold back new ones.
        Crouton.cancelAllCroutons();
        app = RuntimeEnvironment.getApplication();
        AmpStandIn.reset();
        buffer = AmpTestSupport.editorBuffer();
        AmpTestSupport.waitOffline();
    }

    @Test
    public void drawerRowsNeedOnlineAmpAndSignedInUser() {
        // A guest user with no token.
        AccountManager.setUserData(app, new UserData("Guest", null, true));
        MainActivityEx main = startMain();
        ListView drawer = drawerList(main);
        for (DrawerItems item : DrawerItems.values()) {
            // With a guest and no amp, only the HARDWARE and EDITOR rows are enabled.
            boolean expected = item == DrawerItems.HARDWARE || item == DrawerItems.EDITOR;
            assertEquals(item.name(), expected, drawer.getAdapter().isEnabled(item.ordinal()));
        }
        TextView tunerLabel = (TextView) row(drawer, DrawerItems.TUNER).findViewById(R.id.label);
        // Disabled rows draw their label in the disabled grey.
        assertEquals(app.getResources().getColor(R.color.disabled_gray), tunerLabel.getCurrentTextColor());

        TonesTestSupport.logIn("carol");
        AmpTestSupport.pairAndConnect(FX, "Firehawk_FX", 0x200004L);
        for (DrawerItems item : DrawerItems.values()) {
            // After a login and a connect, the same adapter enables every row except headers, with
            // no restart of the activity.
            assertEquals(item.name(), item.getType() != ItemType.HEADER, drawer.getAdapter().isEnabled(item.ordinal()));
        }
    }

    @Test
    public void eachEnabledRowOpensItsScreen() {
        TonesTestSupport.logIn("carol");
        AmpTestSupport.pairAndConnect(FX, "Firehawk_FX", 0x200004L);
        MainActivityEx main = startMain();
        // Pairs each drawer row with the fragment class it must show.
        Object[][] screens = {
                {DrawerItems.MY_TONES, MyTonesFragment.class}, {DrawerItems.TONE_SEARCH, ToneSearchFragment.class},
                {DrawerItems.HARDWARE, ProductSpecificSettingsFragment.class}, {DrawerItems.EDITOR, EditorFragment.class},
                {DrawerItems.TUNER, TunerFragment.class}, {DrawerItems.LEVEL, ProductSpecificVolumeFragment.class},
                {DrawerItems.MUSIC_LIBRARY, MusicLibraryFragment.class}};
        for (Object[] screen : screens) {
            int position = ((DrawerItems) screen[0]).ordinal();
            ListView drawer = drawerList(main);
            // The row's ordinal is passed as both the position and the id of the click.
            drawer.performItemClick(row(drawer, (DrawerItems) screen[0]), position, position);
            AmpTestSupport.idleAll();
            assertEquals(screen[1], shownScreen(main).getClass());
            // Each screen records its name with the analytics tracker.
            Tracker tracker = ReflectionHelpers.callInstanceMethod(app, "getAnalyticsTracker");
            assertEquals(ReflectionHelpers.callInstanceMethod(shownScreen(main), "getAnalyticsScreenName"),
                    tracker.get("&cd"));
        }
    }

    @Test
    public void hardwareRowShowsBuyNowConnectedSyncingNoneAndPleaseUpdate() {
        AccountManager.setUserData(app, new UserData("Guest", null, true));
        MainActivityEx main = startMain();
        ListView drawer = drawerList(main);
        // With a guest and no amp, the hardware row offers "buy now".
        assertEquals(app.getString(R.string.buy_now), label(row(drawer, DrawerItems.HARDWARE)));
        // No app here can open the shop link.
        int hardware = DrawerItems.HARDWARE.ordinal();
        drawer.performItemClick(row(drawer, DrawerItems.HARDWARE), hardware, hardware);
        // With no app to open the shop link, the click shows the buy_now_error message.
        TestUtil.assertShows(main, R.string.buy_now_error);

        SimulatedAmp amp = AmpTestSupport.pairAndConnect(FX, "Firehawk_FX", 0x200004L);
        AmpTestSupport.idleAll();
        // Once connected, the row shows the amp's official model name with a "connected"
        // sub-label.
        assertEquals(buffer.getConnectedLine6Device().getOfficialModelName(), label(row(drawer, DrawerItems.HARDWARE)));
        assertEquals(app.getString(R.string.amplifi_connected), subLabel(row(drawer, DrawerItems.HARDWARE)));

        // After the disconnect, the extra idleAll lets the drawer redraw before the "none"
        // sub-label is read.
        AmpTestSupport.systemDisconnect(AmpTestSupport.pair(FX, "Firehawk_FX"));
        AmpTestSupport.idleUntil(() -> !buffer.hasConnectedSppAndIsOnline());
        AmpTestSupport.idleAll();
        assertEquals(app.getString(R.string.amplifi_none), subLabel(row(drawer, DrawerItems.HARDWARE)));

        // An amp slow to answer keeps the connect open: syncing until it answers.
        amp.setAnswering(false);
        AmpTestSupport.systemConnect(AmpTestSupport.pair(FX, "Firehawk_FX"));
        // The sub-label is read while the buffer is still connecting, which is why the amp is kept
        // from answering.
        AmpTestSupport.idleUntil(() -> buffer.isConnecting());
        assertEquals(app.getString(R.string.amplifi_syncing), subLabel(row(drawer, DrawerItems.HARDWARE)));
        amp.setAnswering(true);
        AmpTestSupport.idleUntil(() -> buffer.hasConnectedSppAndIsOnline());
        assertEquals(app.getString(R.string.amplifi_connected), subLabel(row(drawer, DrawerItems.HARDWARE)));
        AmpTestSupport.systemDisconnect(AmpTestSupport.pair(FX, "Firehawk_FX"));
        AmpTestSupport.idleUntil(() -> !buffer.hasConnectedSppAndIsOnline());

        // Firmware one below the supported minimum puts the buffer in its force-update state,
        // which shows "please update" and the FirmwareUpdateDialog.
        amp.setFirmwareVersion(EnvironmentSettings.MIN_SUPPORTED_FIRMWARE_VERSION - 1);
        AmpTestSupport.systemConnect(AmpTestSupport.pair(FX, "Firehawk_FX"));
        AmpTestSupport.idleUntil(() -> buffer.isInForceUpdateState());
        AmpTestSupport.idleAll();
        assertEquals(app.getString(R.string.please_update), subLabel(row(drawer, DrawerItems.HARDWARE)));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("FirmwareUpdateDialog") != null);
    }

    @Test
    public void eventHandlersShowTheirReaction() {
        TonesTestSupport.logIn("carol");
        ActivityController<MainActivityEx> screen = Robolectric.buildActivity(MainActivityEx.class).setup();
        MainActivityEx main = screen.get();

        // A bricked amp brings up the FirmwareUpdateDialog on connect; it is dismissed before the
        // next step runs.
        AmpStandIn.add(BRICKED, 0x200004L, EnvironmentSettings.MIN_SUPPORTED_FIRMWARE_VERSION).setBricked(true);
        AmpTestSupport.systemConnect(AmpTestSupport.pair(BRICKED, "Firehawk_FX"));
        AmpTestSupport.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("FirmwareUpdateDialog") != null);
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("FirmwareUpdateDialog")).dismiss();

        // An amp out of reach is tried again, and connects once it answers.
        SimulatedAmp amp = AmpStandIn.add(FX, 0x200004L, EnvironmentSettings.MIN_SUPPORTED_FIRMWARE_VERSION);
        amp.setReachable(false);
        AmpTestSupport.systemConnect(AmpTestSupport.pair(FX, "Firehawk_FX"));
        // The unreachable amp causes the "reconnecting" message to show.
        TestUtil.assertShows(main, R.string.amp_reconnecting);
        amp.setReachable(true);
        // Advances the main looper's clock by six seconds so the pending retry runs against the
        // now reachable amp.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        TestUtil.assertShows(main, R.string.amp_connected);
        // Engaging the tuner on the amp switches the activity to the tuner screen.
        amp.engageTuner();
        AmpTestSupport.idleUntil(() -> shownScreen(main) instanceof TunerFragment);

        // The amp goes out of reach while it connects again.
        AmpTestSupport.systemDisconnect(AmpTestSupport.pair(FX, "Firehawk_FX"));
        AmpTestSupport.idleUntil(() -> !buffer.hasConnectedSppAndIsOnline());
        amp.setAnswering(false);
        AmpTestSupport.systemConnect(AmpTestSupport.pair(FX, "Firehawk_FX"));
        AmpTestSupport.idleUntil(buffer::isConnecting);
        // Losing reach while the buffer is connecting shows "connection failed".
        amp.setReachable(false);
        TestUtil.assertShows(main, R.string.amp_connection_failed);

        // A tone link while the cloud refuses the stored token: back to the login screen.
        AccountManager.setUserData(app, new UserData("carol", "expired", false));
        // The tone link arrives as a new intent. Because the cloud refuses the token, the stored
        // user data is cleared, the activity finishes, and LoginActivity is started next.
        screen.newIntent(new Intent().setData(Uri.parse("firehawk://tone/1")));
        AmpTestSupport.idleUntil(main::isFinishing);
        assertNull(AccountManager.getUserData(app));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void actionBarTurnsCleanAfterAmpPresetSwitchToneLoadAndSave() {
        TonesTestSupport.logIn("carol");
        SimulatedAmp amp = AmpTestSupport.pairAndConnect(FX, "Firehawk_FX", 0x200004L);
        MainActivityEx main = startMain();
        int clean = app.getResources().getColor(R.color.action_bar_clean);

        // Each step makes the editor dirty first, so the change back to the clean colour can only
        // come from the action under test.
        makeDirty(main);
        amp.selectPreset(1);
        AmpTestSupport.idleUntil(() -> actionBarColor(main) == clean);

        makeDirty(main);
        TonesTestSupport.saveTone("carol", "Stored", false, false);
        TonesTestSupport.show(main, new MyTonesFragment());
        ListView tones = (ListView) main.findViewById(R.id.lv_my_tones);
        AmpTestSupport.idleUntil(() -> tones.getCount() == 1);
        // Loading the tone is checked without idling: the bar must be clean right after the click.
        tones.performItemClick(TonesTestSupport.row(tones, 0), 0, tones.getItemIdAtPosition(0));
        assertEquals(clean, actionBarColor(main));

        // The row's arrow is tapped, and the looper is then run until idle before the save steps.
        TonesTestSupport.row(tones, 0).findViewById(R.id.right_arrow_icon).performClick();
        AmpTestSupport.idleAll();

        makeDirty(main);
        // The save menu item opens a save screen. Pressing its save button returns to the editor,
        // and the bar must be clean there.
        shadowOf(main).clickMenuItem(R.id.mi_save);
        AmpTestSupport.idleAll();
        shownScreen(main).getView().findViewById(R.id.bt_save).performClick();
        AmpTestSupport.idleUntil(() -> shownScreen(main) instanceof EditorFragment && actionBarColor(main) == clean);
    }

    /**
     * Toggles the gate processor from its current state, so the edit always changes something. It
     * then waits until the action bar turns the dirty colour.
     */
    private void makeDirty(MainActivityEx main) {
        buffer.setProcessorEnabledAsync("gate", !buffer.isProcessorEnabled("gate"));
        AmpTestSupport.idleUntil(() -> actionBarColor(main) == app.getResources().getColor(R.color.action_bar_dirty));
    }

    @Test
    public void goingToBackgroundClosesConnectionButRotationDoesNot() {
        AccountManager.setUserData(app, new UserData("Guest", null, true));
        AmpTestSupport.pairAndConnect(FX, "Firehawk_FX", 0x200004L);
        // The amp is connected before the activity starts, with a guest user.
        ActivityController<MainActivityEx> controller = Robolectric.buildActivity(MainActivityEx.class).setup();

        // A recreate, as on rotation, keeps the amp connection.
        controller.recreate();
        AmpTestSupport.idleAll();
        assertTrue(buffer.hasConnectedSppAndIsOnline());

        // Pausing, stopping and destroying the activity closes the connection.
        controller.pause().stop().destroy();
        AmpTestSupport.idleUntil(() -> !buffer.hasConnectedSppAndIsOnline());
    }

    private static ListView drawerList(MainActivityEx main) {
        return (ListView) main.findViewById(R.id.lv_drawer);
    }

    /** The row as the list draws it now. */
    private static View row(ListView drawer, DrawerItems item) {
        return TonesTestSupport.row(drawer, item.ordinal());
    }

    private static String label(View row) {
        return ((TextView) row.findViewById(R.id.label)).getText().toString();
    }

    private static String subLabel(View row) {
        return ((TextView) row.findViewById(R.id.sub_label)).getText().toString();
    }

    /**
     * Finds the platform's action_bar_container by its id name in the "android" package and reads
     * its private mBackground field by reflection. The cast requires that background to be a
     * ColorDrawable.
     */
    private static int actionBarColor(MainActivityEx main) {
        View container = main.getWindow().getDecorView().findViewById(
                main.getResources().getIdentifier("action_bar_container", "id", "android"));
        return ((ColorDrawable) ReflectionHelpers.getField(container, "mBackground")).getColor();
    }
}
