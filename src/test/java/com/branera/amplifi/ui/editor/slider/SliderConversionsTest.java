/*
 * Builds slider rows around single params and checks the conversions they make: a stored param
 * value becomes a slider control position and a display string, and a slider move is reported back
 * as a param value through the row listener. The row helper fills a Param, initialises a SliderRow
 * with it and appends every reported value to one list that the whole test shares, so assertions
 * read the reports by index in the order the slider moves happen. Global-setting rows are built
 * from layout ids instead of model ids and are checked the same way, by their text and by
 * converting the control value back to a param value.
 */
package com.branera.amplifi.ui.editor.slider;

import android.app.Activity;
import android.app.Application;
import android.widget.ImageView;
import android.widget.TextView;

import com.branera.amplifi.R;
import com.branera.amplifi.device.data.Param;
import com.branera.amplifi.line6logic.ParamLayoutID;
import com.branera.amplifi.ui.editor.processor.ProcessorType;
import com.branera.amplifi.ui.editor.processor.ProcessorViewDescription;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Param, control and display values as the slider rows convert them, for model ids and params of
 * the model assets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SliderConversionsTest {
    private Activity activity;
    /**
     * JUnit makes a new instance for each test, so this list starts empty in every test; index 0
     * is that test's first slider move and index 1 its second, so adding or reordering setValue
     * calls shifts the indexes asserted below.
     */
    private final List<Object> reported = new ArrayList<Object>();

    @Before
    public void setUp() {
        // Row views need a live Activity context, and setup() takes it through create, start and
        // resume.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The param's name and symbolic id are both the given id, and the type string picks the kind
     * of value ("float", "int", "bool").
     */
    private SliderRow row(int modelId, String symbolicId, String type, Object value, ProcessorType processorType) {
        Param param = new Param();
        param.name = symbolicId;
        param.symbolicID = symbolicId;
        param.type = type;
        SliderRow row = new SliderRow(activity);
        // init must return true for the model id and param, so a pair the row can't lay out fails
        // here rather than at a later text or value assertion.
        assertTrue(row.init(new SingleSliderValue(value, new ProcessorViewDescription("fx3", null, true, true, true),
                modelId, param, processorType)));
        row.setRowValueChangeListener(new SliderRow.SliderRowValueChangeListener() {
            @Override
            public void onValueChanged(String processorNameID, String paramSymbolicID, Object value) {
                reported.add(value);
            }
        });
        return row;
    }

    private static String text(SliderRow row) {
        return ((TextView) row.findViewById(R.id.tv_slider_value)).getText().toString();
    }

    private static int image(SliderRow row) {
        // Robolectric's shadow tells which drawable resource the image was created from, so images
        // are compared as resource ids.
        return shadowOf(((ImageView) row.findViewById(R.id.noteImage)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void continuousParamsRoundTripThroughControlAndDisplay() {
        // Amp knob: param 0..1 on a 0..10 control.
        SliderRow drive = row(103, "Drive", "float", 0.45f, ProcessorType.AMP);
        // A param of 0.45 on the 0..1 range lands at 4.5 on the 0..10 control, and the display
        // shows one decimal.
        assertEquals(4.5f, drive.getSlider().getValue(), 1e-4f);
        assertEquals("4.5", text(drive));
        // A control value of 7.0 is reported back as the Float 0.7.
        drive.getSlider().setValue(7.0);
        assertEquals(0.7f, (Float) reported.get(0), 1e-5f);
        assertEquals("7.0", text(drive));

        // Delay time: seconds shown in milliseconds, seconds from one second on.
        SliderRow time = row(701, "Time", "float", 0.35, ProcessorType.DELAY);
        // A param of 0.35 seconds is shown as 350 ms; moving the control to 1200 (milliseconds)
        // reports 1.2, and from one second on the display switches to seconds with two decimals.
        assertEquals("350 ms", text(time));
        time.getSlider().setValue(1200.0);
        assertEquals(1.2f, (Float) reported.get(1), 1e-5f);
        assertEquals("1.20 s", text(time));

        // Modulation speed: logarithmic control, the display is the frequency.
        SliderRow speed = row(601, "Speed", "float", 2.5f, ProcessorType.MOD);
        assertEquals("2.50 Hz", text(speed));
        // Setting the slider to its own position still reports a value, which shows that the
        // logarithmic mapping turns that position back into 2.5 within 1e-4.
        speed.getSlider().setValue(speed.getSlider().getValue());
        assertEquals(2.5f, (Float) reported.get(2), 1e-4f);

        // Four-band EQ gain in dB and frequency in Hz / kHz.
        assertEquals("-4.5 dB", text(row(1204, "LowGain", "float", -4.5f, ProcessorType.EQ)));
        // A gain of -4.5 keeps one decimal with a dB suffix; a frequency of 2000 Hz crosses into
        // the kHz form, shown as 2.0.
        assertEquals("2.0 kHz", text(row(1204, "HighMidFreq", "float", 2000f, ProcessorType.EQ)));
    }

    @Test
    public void discreteParamsIndexNamesAndImages() {
        // Delay notes count from the shortest, mod notes from the longest.
        assertEquals(R.drawable.note_32nd, image(row(701, "TimeNote", "int", 0L, ProcessorType.DELAY)));
        // In the delay's note list, index 0 is the 32nd note and index 8 the quarter note.
        assertEquals(R.drawable.note_quarter, image(row(701, "TimeNote", "int", 8L, ProcessorType.DELAY)));
        // In the mod's note list, index 0 is the whole note, so the same index picks opposite ends
        // of the two lists.
        assertEquals(R.drawable.note_whole, image(row(601, "SpeedNote", "int", 0L, ProcessorType.MOD)));
        // The quarter note is index 5 here but index 8 in the delay list.
        assertEquals(R.drawable.note_quarter, image(row(601, "SpeedNote", "int", 5L, ProcessorType.MOD)));

        SliderRow mic = row(302, "Mic", "int", 1L, ProcessorType.CAB);
        assertEquals(R.drawable.mic_57_angled, image(mic));
        // On this discrete slider, 2.6 is reported as the integer 3, which means the control
        // rounds to the nearest index instead of cutting the fraction off.
        mic.getSlider().setValue(2.6);
        assertEquals(3, reported.get(0));
        assertEquals(R.drawable.mic_67, image(mic));

        // A bool param arrives as 1/0 and goes back as a Boolean.
        SliderRow halfSpeed = row(1206, "HalfSpeed", "bool", 1L, ProcessorType.SIMPLE_LOOPER);
        assertEquals("On", text(halfSpeed));
        // Moving the bool slider to 0 reports Boolean.FALSE rather than a number.
        halfSpeed.getSlider().setValue(0);
        assertEquals(Boolean.FALSE, reported.get(1));
        assertEquals("Off", text(halfSpeed));

        // Negative int values show their minus sign, and positive pitch values below get an
        // explicit plus sign.
        assertEquals("-2", text(row(1207, "@string3tuning", "int", -2L, ProcessorType.VARIAX)));
        assertEquals("+12", text(row(452, "Pitch", "int", 12L, ProcessorType.SYNTH)));
    }

    @Test
    public void globalSettingRowsShowNamesAndUnits() {
        GlobalSliderRow guitar = new GlobalSliderRow(activity);
        // This global row takes a settings group name as a third argument, which the output-screen
        // helpers in the loop below don't get.
        GlobalSliderParamHelper setting = new GlobalSliderParamHelper("Model", ParamLayoutID.kID_LAYOUT_DISCRETESLIDER_VARIAX_SETTING, "VariaxSettings");
        assertTrue(guitar.init(setting.getParam(), setting.getParamViewDef(), ProcessorType.VARIAX));
        guitar.setGlobalSliderValueChangedListener(new GlobalSliderRow.GlobalSliderValueChangedListener() {
            @Override
            public void onValueChanged(boolean on) {
                reported.add(on);
            }
        });
        // Control value 1.0 reaches the boolean listener as true, and the row shows the name for
        // index 1.
        guitar.getSlider().setValue(1.0);
        assertEquals(Boolean.TRUE, reported.get(0));
        assertEquals("Guitar", ((TextView) guitar.findViewById(R.id.tv_slider_value)).getText().toString());

        // The output screen's rows take device-setting values: a named index, and whole hertz
        // (the display branch between the "2.50 Hz" and "2.0 kHz" ones above).
        String[][] cases = {
                {"kID_LAYOUT_DISCRETESLIDER_FIREHAWK1500_SPEAKER_MODE", "0", "Back Wall"},
                {"kID_LAYOUT_SLIDER_GLOBAL_EQ_LO_HZ", "150", "150 Hz"}};
        // Each case holds a layout id name, a raw value and the expected text; valueOf turns the
        // name into the enum constant and throws if no such constant exists.
        for (String[] c : cases) {
            GlobalSliderParamHelper helper = new GlobalSliderParamHelper(c[0], ParamLayoutID.valueOf(c[0]));
            SliderRow row = new SliderRow(activity);
            assertTrue(row.init(helper.getParam(), helper.getParamViewDef(), ProcessorType.EQ));
            // The value is set directly on the row, so nothing reaches the listener and nothing is
            // added to the list.
            row.setupUIWithValue(Double.parseDouble(c[1]));
            assertEquals(c[0], c[2], text(row));
            // The allowed error is 0.1% of the value plus 1e-4, so 150 may be off by 0.1501 and 0
            // by 1e-4.
            assertEquals(c[0], Float.parseFloat(c[1]), com.branera.amplifi.ui.editor.slider.logic.ModelParamLayouts
                    .ControlValueToParamValue(row.getSlider().getValue(), row.getSlider().getParamLayoutDef()), 1e-3f * Float.parseFloat(c[1]) + 1e-4f);
        }
    }
}
