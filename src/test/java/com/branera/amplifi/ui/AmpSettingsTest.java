package com.branera.amplifi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.branera.amplifi.AmpTestSupport;
import com.branera.amplifi.EnvironmentSettings;
import com.branera.amplifi.R;
import com.branera.amplifi.TonesTestSupport;
import com.branera.amplifi.device.EditorBuffer;
import com.branera.amplifi.device.models.ConnectedLine6Device;
import com.branera.amplifi.ui.settings.ProductSpecificDeviceSelectionFragment;
import com.branera.amplifi.ui.settings.ProductSpecificSettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.amp.AmpStandIn;
import standin.amp.SimulatedAmp;

/** The amp's settings screen and device selection. */
@RunWith(RobolectricTestRunner.class)
public class AmpSettingsTest {

    /**
     * The amp setting key, used both to seed the amp and to read back what the checkbox wrote.
     */
    private static final String TAP_TEMPO_LED = "TapTempoLED";

    private Application app;
    private EditorBuffer buffer;
    private MainActivityEx main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AmpStandIn.reset();
        TonesTestSupport.logIn("dave");
        buffer = AmpTestSupport.editorBuffer();
        // Starting the activity only after the buffer is offline means it never sees a connection
        // from an earlier step.
        AmpTestSupport.waitOffline();
        main = Robolectric.buildActivity(MainActivityEx.class).setup().get();
    }

    @Test
    public void tapTempoLEDRoundTripsThroughAmpAndUpdateIsMarked() {
        final SimulatedAmp amp = AmpTestSupport.pairAndConnect("00:00:00:00:00:02", "Firehawk_FX", 0x200004L);
        amp.setSetting(TAP_TEMPO_LED, true);
        main.changeFragment(new ProductSpecificSettingsFragment(), false);
        AmpTestSupport.idleAll();
        final CheckBox led = (CheckBox) main.findViewById(R.id.cb_tap_tempo_led);
        // The setting reaches the screen asynchronously, so the test idles until the checkbox
        // shows the amp's value instead of asserting at once.
        AmpTestSupport.idleUntil(() -> led.isChecked());

        led.performClick();
        // Clicking the box sends the new value to the amp, which then holds false.
        AmpTestSupport.idleUntil(() -> Boolean.FALSE.equals(amp.getSetting(TAP_TEMPO_LED)));

        // The cloud lists a newer firmware than the amp's.
        AmpTestSupport.idleUntil(() -> main.findViewById(R.id.tv_firmware_update).getVisibility() == View.VISIBLE);
    }

    @Test
    public void choosingAPairedAmpConnectsIt() {
        // Only this address has an amp behind it. The "Headphones" device is paired but has no
        // amp.
        AmpStandIn.add("00:00:00:00:00:03", 0x200005L, EnvironmentSettings.MIN_SUPPORTED_FIRMWARE_VERSION);
        AmpTestSupport.pair("00:00:00:00:00:03", "Firehawk_1500");
        AmpTestSupport.pair("00:00:00:00:00:04", "Headphones");
        main.changeFragment(new ProductSpecificDeviceSelectionFragment(), true);
        AmpTestSupport.idleAll();

        ListView list = (ListView) main.findViewById(R.id.lv_devices);
        // The headphones pairing is filtered out, leaving one row.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Firehawk_1500", ((TextView) row.findViewById(R.id.tv_device_name)).getText().toString());
        ImageView picture = (ImageView) row.findViewById(R.id.iv_device_picture);
        // The row's picture is chosen from the amp model and checked by the drawable resource it
        // was made from.
        assertEquals(R.drawable.am_ic_fh1500, shadowOf(picture.getDrawable()).getCreatedFromResId());
        // Listing the devices does not connect anything.
        assertFalse(buffer.hasConnectedSppAndIsOnline());

        // Tapping the row starts the connection; the buffer then reports FIREHAWK_1500 for the amp
        // added with that id.
        list.performItemClick(row, 0, 0);
        AmpTestSupport.idleUntil(() -> buffer.hasConnectedSppAndIsOnline());
        assertEquals(ConnectedLine6Device.Model.FIREHAWK_1500, buffer.getConnectedLine6Device().getModel());
    }
}
