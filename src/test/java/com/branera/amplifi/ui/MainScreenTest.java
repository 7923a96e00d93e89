package com.branera.amplifi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.branera.amplifi.TonesTestSupport.shownScreen;
import static com.branera.amplifi.TonesTestSupport.startMain;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.ColorDrawable;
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
import com.branera.amplifi.cloud.InvalidApiKeyErrorEvent;
import com.branera.amplifi.cloud.InvalidTokenEvent;
import com.branera.amplifi.credentials.AccountManager;
import com.branera.amplifi.credentials.UserData;
import com.branera.amplifi.device.EditorBuffer;
import com.branera.amplifi.device.events.DeviceConnectionFailedEvent;
import com.branera.amplifi.device.events.DeviceIsBrickedEvent;
import com.branera.amplifi.device.events.DeviceReconnectionAttemptEvent;
import com.branera.amplifi.device.events.OutdatedFirmwareDetectedEvent;
import com.branera.amplifi.helpers.MainThreadBus;
import com.branera.amplifi.ui.drawer.DrawerItems;
import com.branera.amplifi.ui.drawer.ItemType;
import com.branera.amplifi.ui.editor.EditorFragment;
import com.branera.amplifi.ui.firmware.ProductSpecificAmpFlashFragment;
import com.branera.amplifi.ui.firmware.events.FirmwareUpdateEngagedEvent;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import roboguice.RoboGuice;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import standin.amp.AmpStandIn;
import standin.amp.SimulatedAmp;

/** Main screen, drawer and their reactions to amp and cloud events (jobs 4-6). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static final String FX = "00:00:00:00:00:01";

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
        AccountManager.setUserData(app, new UserData("Guest", null, true));
        MainActivityEx main = startMain();
        ListView drawer = drawerList(main);
        for (DrawerItems item : DrawerItems.values()) {
            boolean expected = item == DrawerItems.HARDWARE || item == DrawerItems.EDITOR;
            assertEquals(item.name(), expected, drawer.getAdapter().isEnabled(item.ordinal()));
        }
        TextView tunerLabel = (TextView) row(drawer, DrawerItems.TUNER).findViewById(R.id.label);
        assertEquals(app.getResources().getColor(R.color.disabled_gray), tunerLabel.getCurrentTextColor());

        TonesTestSupport.logIn("carol");
        AmpTestSupport.pairAndConnect(FX, "Firehawk_FX", 0x200004L);
        for (DrawerItems item : DrawerItems.values()) {
            assertEquals(item.name(), item.getType() != ItemType.HEADER, drawer.getAdapter().isEnabled(item.ordinal()));
        }
    }

    @Test
    public void eachEnabledRowOpensItsScreen() {
        TonesTestSupport.logIn("carol");
        AmpTestSupport.pairAndConnect(FX, "Firehawk_FX", 0x200004L);
        MainActivityEx main = startMain();
        Object[][] screens = {
                {DrawerItems.MY_TONES, MyTonesFragment.class}, {DrawerItems.TONE_SEARCH, ToneSearchFragment.class},
                {DrawerItems.HARDWARE, ProductSpecificSettingsFragment.class}, {DrawerItems.EDITOR, EditorFragment.class},
                {DrawerItems.TUNER, TunerFragment.class}, {DrawerItems.LEVEL, ProductSpecificVolumeFragment.class},
                {DrawerItems.MUSIC_LIBRARY, MusicLibraryFragment.class}};
        for (Object[] screen : screens) {
            int position = ((DrawerItems) screen[0]).ordinal();
            ListView drawer = drawerList(main);
            drawer.performItemClick(row(drawer, (DrawerItems) screen[0]), position, position);
            AmpTestSupport.idleAll();
            assertEquals(screen[1], shownScreen(main).getClass());
            // Each screen records its name with the analytics tracker (job 7).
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
        assertEquals(app.getString(R.string.buy_now), label(row(drawer, DrawerItems.HARDWARE)));
        // No app here can open the shop link.
        int hardware = DrawerItems.HARDWARE.ordinal();
        drawer.performItemClick(row(drawer, DrawerItems.HARDWARE), hardware, hardware);
        TestUtil.assertShows(main, R.string.buy_now_error);

        SimulatedAmp amp = AmpTestSupport.pairAndConnect(FX, "Firehawk_FX", 0x200004L);
        AmpTestSupport.idleAll();
        assertEquals(buffer.getConnectedLine6Device().getOfficialModelName(), label(row(drawer, DrawerItems.HARDWARE)));
        assertEquals(app.getString(R.string.amplifi_connected), subLabel(row(drawer, DrawerItems.HARDWARE)));

        AmpTestSupport.systemDisconnect(AmpTestSupport.pair(FX, "Firehawk_FX"));
        AmpTestSupport.idleUntil(() -> !buffer.hasConnectedSppAndIsOnline());
        AmpTestSupport.idleAll();
        assertEquals(app.getString(R.string.amplifi_none), subLabel(row(drawer, DrawerItems.HARDWARE)));

        // An amp slow to answer keeps the connect open: syncing until it answers.
        amp.setAnswering(false);
        AmpTestSupport.systemConnect(AmpTestSupport.pair(FX, "Firehawk_FX"));
        AmpTestSupport.idleUntil(() -> buffer.isConnecting());
        assertEquals(app.getString(R.string.amplifi_syncing), subLabel(row(drawer, DrawerItems.HARDWARE)));
        amp.setAnswering(true);
        AmpTestSupport.idleUntil(() -> buffer.hasConnectedSppAndIsOnline());
        assertEquals(app.getString(R.string.amplifi_connected), subLabel(row(drawer, DrawerItems.HARDWARE)));
        AmpTestSupport.systemDisconnect(AmpTestSupport.pair(FX, "Firehawk_FX"));
        AmpTestSupport.idleUntil(() -> !buffer.hasConnectedSppAndIsOnline());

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
        MainActivityEx main = startMain();
        MainThreadBus bus = RoboGuice.getInjector(app).getInstance(MainThreadBus.class);

        SimulatedAmp amp = AmpTestSupport.pairAndConnect(FX, "Firehawk_FX", 0x200004L);
        TestUtil.assertShows(main, R.string.amp_connected);

        bus.post(new DeviceReconnectionAttemptEvent());
        TestUtil.assertShows(main, R.string.amp_reconnecting);
        bus.post(new DeviceConnectionFailedEvent());
        TestUtil.assertShows(main, R.string.amp_connection_failed);

        bus.post(new OutdatedFirmwareDetectedEvent());
        TestUtil.assertShows(main, R.string.amp_firmware_outdated);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("FirmwareUpdateDialog");
        dialog.dismiss();
        AmpTestSupport.idleAll();
        bus.post(new DeviceIsBrickedEvent());
        AmpTestSupport.idleAll();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("FirmwareUpdateDialog"));

        amp.engageTuner();
        AmpTestSupport.idleUntil(() -> shownScreen(main) instanceof TunerFragment);
        bus.post(new FirmwareUpdateEngagedEvent());
        AmpTestSupport.idleAll();
        assertTrue(shownScreen(main) instanceof ProductSpecificAmpFlashFragment);

        assertEquals(app.getResources().getColor(R.color.action_bar_clean), actionBarColor(main));
        buffer.setProcessorEnabledAsync("gate", !buffer.isProcessorEnabled("gate"));
        AmpTestSupport.idleUntil(() -> actionBarColor(main) == app.getResources().getColor(R.color.action_bar_dirty));

        bus.post(new InvalidApiKeyErrorEvent());
        assertEquals(app.getString(R.string.invalid_api_key),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        bus.post(new InvalidTokenEvent());
        assertNull(AccountManager.getUserData(app));
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void goingToBackgroundClosesConnectionButRotationDoesNot() {
        AccountManager.setUserData(app, new UserData("Guest", null, true));
        AmpTestSupport.pairAndConnect(FX, "Firehawk_FX", 0x200004L);
        ActivityController<MainActivityEx> controller = Robolectric.buildActivity(MainActivityEx.class).setup();

        controller.recreate();
        AmpTestSupport.idleAll();
        assertTrue(buffer.hasConnectedSppAndIsOnline());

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

    private static int actionBarColor(MainActivityEx main) {
        View container = main.getWindow().getDecorView().findViewById(
                main.getResources().getIdentifier("action_bar_container", "id", "android"));
        return ((ColorDrawable) ReflectionHelpers.getField(container, "mBackground")).getColor();
    }
}
