/*
 * Drives the main screen under Robolectric against a SimulatedAmp paired through AmpTestSupport,
 * and checks the output screen, the tuner and the forced firmware update. Each test pairs and
 * connects an amp under a model name, starts MainActivityEx, and moves the UI through helpers that
 * click drawer items and read slider rows from whatever fragment shownScreen returns. Changes come
 * from both sides: through the views and through the amp's settings. After each change, idleUntil
 * waits for the other side to match. setUp resets the amp registry and stores a guest user before
 * each test, and tearDown drops queued Croutons afterwards.
 */
package com.branera.amplifi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.branera.amplifi.TonesTestSupport.shownScreen;
import static com.branera.amplifi.TonesTestSupport.startMain;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.branera.amplifi.AmpTestSupport;
import com.branera.amplifi.EnvironmentSettings;
import com.branera.amplifi.R;
import com.branera.amplifi.TonesTestSupport;
import com.branera.amplifi.cloud.firmware.FirmwareUpdatesListResponse;
import com.branera.amplifi.credentials.AccountManager;
import com.branera.amplifi.credentials.UserData;
import com.branera.amplifi.device.DeviceUpdateManager;
import com.branera.amplifi.ui.drawer.DrawerItems;
import com.branera.amplifi.ui.editor.slider.VolumeSliderRow;
import com.branera.amplifi.ui.firmware.ProductSpecificAmpFlashFragment;
import com.branera.amplifi.ui.firmware.ProductSpecificUpdateDetailsFragment;
import com.branera.amplifi.ui.tuner.TunerFragment;
import com.branera.amplifi.ui.volume.ProductSpecificVolumeFragment;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import roboguice.RoboGuice;
import standin.amp.AmpStandIn;
import standin.amp.SimulatedAmp;
import standin.cloud.CloudServer;

/** Output, tuner and firmware update screens on the stand-in amps. */
@RunWith(RobolectricTestRunner.class)
public class OutputScreensTest {

    /**
     * Every test pairs this address. Later, pair() is called again with it to get the
     * BluetoothDevice that the system disconnect and connect calls need.
     */
    private static final String AMP = "00:00:00:00:00:08";
    /**
     * Rows the output screen must hide for a model other than Firehawk_1500. masterVolume is left
     * out because it stays shown and is checked on its own.
     */
    private static final int[] PRODUCT_ROWS = {R.id.widthSlider, R.id.crossover, R.id.bypass, R.id.guitarOnly,
            R.id.lowCut, R.id.lowFreq, R.id.lowQ, R.id.lowGain, R.id.midFreq, R.id.midQ, R.id.midGain,
            R.id.highFreq, R.id.highQ, R.id.highGain, R.id.highCut};

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Runs before any pairing, so each test starts from AmpStandIn's reset state and can add
        // AMP again.
        AmpStandIn.reset();
        AmpTestSupport.waitOffline();
        // A stored guest UserData sends startMain to the main screen instead of the login screen,
        // as the splash test in ShellStartTest expects.
        AccountManager.setUserData(app, new UserData("Guest", null, true));
    }

    /** Croutons left queued would hold back the next test's messages. */
    @After
    public void tearDown() {
        Crouton.cancelAllCroutons();
    }

    @Test
    public void outputOf1500ReadsOncePerConnectionWritesKeepsAndClears() {
        // The settings below are put on the amp before the main screen starts, so they are what
        // the first read of the output screen should find.
        SimulatedAmp amp = AmpTestSupport.pairAndConnect(AMP, "Firehawk_1500", 0x200005L);
        amp.setSetting("Crossover", "FHCrossoverBackWall");
        amp.setSetting("BypassGlobalEQ", true);
        amp.setSetting("GuitarOnlyGlobalEQ", false);
        amp.setSetting("GlobalMidGain", 3f);
        MainActivityEx main = startMain();

        openOutput(main);
        assertEquals("Back Wall", value(main, R.id.crossover));
        assertEquals("Normal", value(main, R.id.widthSlider));
        assertEquals("On", value(main, R.id.bypass));
        assertEquals("Off", value(main, R.id.guitarOnly));
        assertEquals("+3.0 dB", value(main, R.id.midGain));
        assertEquals("150 Hz", value(main, R.id.lowFreq));

        // Slider position 2 is expected to write 0.8 as StereoWidth. idleUntil keeps running the
        // looper until the amp holds that value.
        row(main, R.id.widthSlider).getSlider().setValue(2);
        AmpTestSupport.idleUntil(() -> Float.valueOf(0.8f).equals(amp.getSetting("StereoWidth")));
        // Crossover is changed on the amp while the output screen is closed. On reopening, the
        // screen must still show Back Wall, which shows that values are read once per connection
        // and not on every visit.
        amp.setSetting("Crossover", "FHCrossoverFreeField");
        main.openEditor();
        AmpTestSupport.idleAll();
        openOutput(main);
        assertEquals("Back Wall", value(main, R.id.crossover));
        assertEquals("Wide", value(main, R.id.widthSlider));

        // Pairing the same address again yields the BluetoothDevice needed for the system-level
        // disconnect and reconnect.
        BluetoothDevice device = AmpTestSupport.pair(AMP, "Firehawk_1500");
        AmpTestSupport.systemDisconnect(device);
        // The rows are expected to hide while the amp is disconnected and to show again once the
        // reconnection has been read.
        AmpTestSupport.idleUntil(() -> row(main, R.id.crossover).getVisibility() == View.GONE);
        AmpTestSupport.systemConnect(device);
        AmpTestSupport.idleUntil(() -> row(main, R.id.crossover).getVisibility() == View.VISIBLE);
        // After reconnecting, the crossover is read again (Free Field). Width is still Wide
        // because the amp kept the 0.8 written earlier.
        assertEquals("Free Field", value(main, R.id.crossover));
        assertEquals("Wide", value(main, R.id.widthSlider));
    }

    @Test
    public void outputOf1500ShowsTheValuesOfAReconnectionMadeOnAnotherScreen() {
        SimulatedAmp amp = AmpTestSupport.pairAndConnect(AMP, "Firehawk_1500", 0x200005L);
        MainActivityEx main = startMain();
        openOutput(main);
        // The test leaves the output screen before disconnecting, so the reconnection happens
        // while another screen is shown.
        main.openEditor();
        BluetoothDevice device = AmpTestSupport.pair(AMP, "Firehawk_1500");
        AmpTestSupport.systemDisconnect(device);
        // The value is changed while disconnected, so only a read made on the new connection can
        // show +3.0 dB.
        amp.setSetting("GlobalMidGain", 3f);
        AmpTestSupport.systemConnect(device);
        // Waits until the editor buffer reports a connected and online amp before reopening the
        // output screen.
        AmpTestSupport.idleUntil(() -> AmpTestSupport.editorBuffer().hasConnectedSppAndIsOnline());
        openOutput(main);
        assertEquals("+3.0 dB", value(main, R.id.midGain));
    }

    @Test
    public void outputOfOtherModelHidesProductSlidersAndFollowsMasterVolume() {
        SimulatedAmp amp = AmpTestSupport.pairAndConnect(AMP, "Firehawk_FX", 0x200004L);
        MainActivityEx main = startMain();
        openOutput(main);
        // For Firehawk_FX, every row that belongs only to the other model must be GONE.
        for (int id : PRODUCT_ROWS) {
            assertEquals(View.GONE, row(main, id).getVisibility());
        }
        // The test expects the amp's starting master volume to read as 50%.
        assertEquals("50%", value(main, R.id.masterVolume));

        // Both directions use a percent scale: 0.8 on the amp reads as 80%, and slider value 25
        // writes 0.25.
        amp.setSetting("MasterVolume", 0.8f);
        AmpTestSupport.idleUntil(() -> "80%".equals(value(main, R.id.masterVolume)));
        row(main, R.id.masterVolume).getSlider().setValue(25);
        AmpTestSupport.idleUntil(() -> Float.valueOf(0.25f).equals(amp.getSetting("MasterVolume")));
    }

    @Test
    public void tunerShowsTheAmpsReadings() {
        SimulatedAmp amp = AmpTestSupport.pairAndConnect(AMP, "Firehawk_FX", 0x200004L);
        MainActivityEx main = startMain();
        // Engaging the tuner on the amp alone must switch the main screen to TunerFragment; no UI
        // action opens it.
        amp.engageTuner();
        AmpTestSupport.idleUntil(() -> shownScreen(main) instanceof TunerFragment);

        // A reading of -12 cents shows as the signed number with the flat state.
        amp.sendTunerReading("E", -12f);
        AmpTestSupport.idleUntil(() -> "E".equals(text(main, R.id.tv_tuner_note)));
        assertEquals("-12", text(main, R.id.tv_tuner_cents));
        assertEquals(app.getString(R.string.tuner_flat), text(main, R.id.tv_tuner_state));

        // +2 cents shows with an explicit plus sign and counts as in tune.
        amp.sendTunerReading("A", 2f);
        AmpTestSupport.idleUntil(() -> "A".equals(text(main, R.id.tv_tuner_note)));
        assertEquals("+2", text(main, R.id.tv_tuner_cents));
        assertEquals(app.getString(R.string.tuner_in_tune), text(main, R.id.tv_tuner_state));
    }

    @Test
    public void forcedUpdateRunsFromDialogToDetailsAndBadImageFails() throws IOException {
        CloudServer cloud = CloudServer.start();
        TonesTestSupport.logIn("fred");
        // The amp is added one below EnvironmentSettings.MIN_SUPPORTED_FIRMWARE_VERSION, so
        // connecting it must bring up the required-update dialog.
        SimulatedAmp amp = AmpStandIn.add(AMP, 0x200004L, EnvironmentSettings.MIN_SUPPORTED_FIRMWARE_VERSION - 1);
        MainActivityEx main = startMain();
        BluetoothDevice device = AmpTestSupport.pair(AMP, "Firehawk_FX");
        // Gets the DeviceUpdateManager from the app's RoboGuice injector, so the test can read
        // which update was offered.
        DeviceUpdateManager updates = RoboGuice.getInjector(app).getInstance(DeviceUpdateManager.class);

        // The cloud publishes the offered version again with a payload byte flipped: the amp refuses it.
        acceptDialogAndWaitForList(main, device);
        // The newest listed update is the one the dialog offered. Its image is downloaded from its
        // URL so that an altered copy can be published.
        FirmwareUpdatesListResponse.FirmwareUpdate offered = updates.getFirmwareUpdates().getNewest();
        byte[] image;
        try (InputStream in = new URL(offered.getImageUrl()).openStream()) {
            image = in.readAllBytes();
        }
        // Cloned so the original image stays intact for republishing the good copy later.
        byte[] damaged = image.clone();
        damaged[CloudServer.FIRMWARE_MAGIC.length() + 12] ^= 1; // the first payload byte
        // Republished under the same version and name, so only the payload differs from what the
        // list describes.
        cloud.addFirmware(0x200004L, offered.getVersion(), offered.getVersionName(), damaged);
        main.findViewById(R.id.btn_flash_start).performClick();
        AmpTestSupport.idleUntil(() -> shownScreen(main) instanceof ProductSpecificUpdateDetailsFragment);
        assertEquals(app.getString(R.string.update_details_failure), text(main, R.id.tv_update_result));
        // A refused image must leave the amp's firmware version unchanged.
        assertEquals(EnvironmentSettings.MIN_SUPPORTED_FIRMWARE_VERSION - 1, amp.getFirmwareVersion());

        // Restores the unaltered image. Connecting again brings the dialog back because the amp is
        // still outdated.
        cloud.addFirmware(0x200004L, offered.getVersion(), offered.getVersionName(), image);
        acceptDialogAndWaitForList(main, device);
        assertEquals(app.getString(R.string.amp_flash_ready, "1.17.0"), text(main, R.id.tv_flash_status));
        main.findViewById(R.id.btn_flash_start).performClick();
        AmpTestSupport.idleUntil(() -> shownScreen(main) instanceof ProductSpecificUpdateDetailsFragment);
        assertEquals(app.getString(R.string.update_details_success), text(main, R.id.tv_update_result));
        // The details screen shows the Firehawk drawable as the amp's title image, compared by the
        // resource id it was created from.
        assertEquals(R.drawable.am_ic_firehawk, shadowOf(((ImageView) main.findViewById(R.id.iv_amp_title))
                .getDrawable()).getCreatedFromResId());
        // Success means the amp now reports the version of the newest listed update.
        assertEquals(updates.getFirmwareUpdates().getNewest().getVersion(), amp.getFirmwareVersion());
    }

    /** Connects the outdated amp, accepts the update dialog and waits for the amp flash screen's offer. */
    private void acceptDialogAndWaitForList(MainActivityEx main, BluetoothDevice device) {
        // Connecting is what raises the update dialog, which is then found by its
        // FirmwareUpdateDialog tag.
        AmpTestSupport.systemConnect(device);
        AmpTestSupport.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("FirmwareUpdateDialog") != null);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("FirmwareUpdateDialog");
        String offer = app.getString(R.string.firmware_update_required_version, "1.17.0");
        // The message is waited for on its own, since it may be filled in after the dialog
        // fragment is added. It must name the required version.
        AmpTestSupport.idleUntil(() -> offer.equals(((TextView) dialog.getDialog().findViewById(R.id.tv_update_message)).getText().toString()));
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An enabled start button is taken as the sign that the flash screen is ready to flash.
        AmpTestSupport.idleUntil(() -> shownScreen(main) instanceof ProductSpecificAmpFlashFragment
                && main.findViewById(R.id.btn_flash_start).isEnabled());
    }

    /**
     * Clicks the drawer entry at DrawerItems.LEVEL's ordinal, which assumes the adapter lists
     * items in enum order. getView builds a fresh item view to pass to performItemClick. Fails at
     * once if the output screen does not appear.
     */
    private static void openOutput(MainActivityEx main) {
        ListView drawer = (ListView) main.findViewById(R.id.lv_drawer);
        int position = DrawerItems.LEVEL.ordinal();
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        AmpTestSupport.idleAll();
        assertTrue(shownScreen(main) instanceof ProductSpecificVolumeFragment);
    }

    /**
     * Searches only the shown fragment's view and casts to VolumeSliderRow, so an id that belongs
     * to another view type fails with ClassCastException.
     */
    private static VolumeSliderRow row(MainActivityEx main, int id) {
        return (VolumeSliderRow) shownScreen(main).getView().findViewById(id);
    }

    /**
     * Reads the row's value label, which holds formatted text such as +3.0 dB or 150 Hz.
     */
    private static String value(MainActivityEx main, int rowId) {
        return ((TextView) row(main, rowId).findViewById(R.id.tv_slider_value)).getText().toString();
    }

    /**
     * Searches the whole activity window, not just the shown fragment, so it also finds the tuner
     * and update texts.
     */
    private static String text(MainActivityEx main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
