/*
 * Fixed slider metadata for the models. A static initializer runs once, when the class is first
 * used, and fills an EnumMap from layout id to ParamLayoutDefs and a HashMap from model id to
 * ModelPanelViewDef; the public getters only read those maps afterwards. Panels are built from
 * (symbolic id, layout id) pairs, and one panel instance is registered under every model id that
 * shares it. The IS_HD_* checks test half-open id ranges and touch neither map.
 */
package com.branera.amplifi.line6logic;

import com.branera.amplifi.line6logic.ParamLayoutDefs.DisplayFormat;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import static com.branera.amplifi.line6logic.ParamLayoutID.*;

/**
 * The slider logic of the models: the layout of every ParamLayoutID, the slider panel of every
 * model id in the *.models assets, and the model id ranges of the HD families.
 *
 * Model id ranges: 100-199 amps, 200-299 HD amps, 300-399 cabs, 400-499 stomps (drives, dynamics,
 * filters, synths, pitch), 500-549 HD stomps, 550-599 HD synths, 600-699 mods, 700-799 delays,
 * 800-899 HD delays, 900-999 reverbs, 1000-1099 HD reverbs, 1100-1199 wahs, 1200-1299 fixed
 * processors (volume, gate, compressor, EQ, FX loop, looper, guitar).
 */
public class SlidersLogicLib {

    /** Note lengths from the shortest to the longest, in the order of the note images. */
    private static final String[] NOTES_SHORT_TO_LONG = {"1/32", "1/16 T", "1/16", "1/16 .", "1/8 T", "1/8", "1/8 .",
            "1/4 T", "1/4", "1/4 .", "1/2 T", "1/2", "1/2 .", "1/1"};

    /**
     * Written only in the static block; a layout id that is never put here gets null from the
     * getter.
     */
    private static final Map<ParamLayoutID, ParamLayoutDefs> LAYOUTS = new EnumMap<ParamLayoutID, ParamLayoutDefs>(ParamLayoutID.class);
    /**
     * Several model ids point at the same ModelPanelViewDef instance, so anything done to one
     * panel shows up for every id sharing it.
     */
    private static final Map<Integer, ModelPanelViewDef> PANELS = new HashMap<Integer, ModelPanelViewDef>();

    static {
        SliderType slider = SliderType.kContinuousType_Slider;
        SliderType withSwitch = SliderType.kContinuousType_SliderWithSwitch;

        // Param 0..1 maps linearly to control 0..10, e.g. 0.35 becomes 3.5 and is shown as "3.5"
        // with one decimal.
        LAYOUTS.put(kID_LAYOUT_SLIDER_0_TO_10, ParamLayoutDefs.linear(slider, 0f, 1f, 0f, 10f, DisplayFormat.DECIMAL, 1, ""));
        // Param 0..1 maps to control 0..100, e.g. 0.5 becomes 50 and is shown as "50%".
        LAYOUTS.put(kID_LAYOUT_SLIDER_PERCENT, ParamLayoutDefs.linear(slider, 0f, 1f, 0f, 100f, DisplayFormat.DECIMAL, 0, "%"));
        // Both ranges are -12..12, so the control value equals the param value, e.g. 3 is shown as
        // "+3.0 dB".
        LAYOUTS.put(kID_LAYOUT_SLIDER_GAIN_DB, ParamLayoutDefs.linear(slider, -12f, 12f, -12f, 12f, DisplayFormat.DECIBELS, 1, "dB"));
        // Identity mapping again: a threshold of -40 stays at -40 on the slider.
        LAYOUTS.put(kID_LAYOUT_SLIDER_GATE_THRESHOLD_DB, ParamLayoutDefs.linear(slider, -96f, 0f, -96f, 0f, DisplayFormat.DECIBELS, 1, "dB"));
        // With the logScale flag the 0..100 slider spans a 320:1 frequency ratio; if equal steps
        // are equal ratios, slider 50 lands on the geometric mean, about 894 Hz.
        LAYOUTS.put(kID_LAYOUT_SLIDER_EQ_FREQ_HZ, ParamLayoutDefs.logarithmic(slider, 50f, 16000f, 0f, 100f, DisplayFormat.HERTZ, 0, "Hz"));
        // Delay time and pre-delay are kept in seconds and shown in milliseconds.
        LAYOUTS.put(kID_LAYOUT_SLIDER_DELAY_TIME_MS, ParamLayoutDefs.linear(withSwitch, 0.02f, 2f, 20f, 2000f, DisplayFormat.MILLISECONDS, 0, "ms"));
        // The delay time above maps 0.02..2 s onto 20..2000 ms; here 0..0.5 s maps onto 0..500 ms,
        // e.g. 0.12 s shows as "120 ms".
        LAYOUTS.put(kID_LAYOUT_SLIDER_PREDELAY_MS, ParamLayoutDefs.linear(slider, 0f, 0.5f, 0f, 500f, DisplayFormat.MILLISECONDS, 0, "ms"));
        // Spans a 150:1 ratio, 0.1..15 Hz; the with-switch type pairs the slider with the
        // tempo-sync switch, and two decimals give e.g. "2.50 Hz".
        LAYOUTS.put(kID_LAYOUT_SLIDER_MOD_SPEED_HZ, ParamLayoutDefs.logarithmic(withSwitch, 0.1f, 15f, 0f, 100f, DisplayFormat.HERTZ, 2, "Hz"));
        // Fourteen names give control values 0..13, so index 0 is "1/32" and 13 is "1/1", matching
        // the shortest-first delay images.
        LAYOUTS.put(kID_LAYOUT_DISCRETESLIDER_NOTE_DELAY, ParamLayoutDefs.images(ParamImageListType.kParamImageListType_Note_Delay, NOTES_SHORT_TO_LONG));
        // reversed builds a new array, so index 0 becomes "1/1" for the longest-first mod images
        // while NOTES_SHORT_TO_LONG itself stays in its order for the delay layout.
        LAYOUTS.put(kID_LAYOUT_DISCRETESLIDER_NOTE_MOD, ParamLayoutDefs.images(ParamImageListType.kParamImageListType_Note_Mod, reversed(NOTES_SHORT_TO_LONG)));
        // Four names give control values 0..3, one per mic image.
        LAYOUTS.put(kID_LAYOUT_DISCRETESLIDER_CAB_MIC, ParamLayoutDefs.images(ParamImageListType.kParamImageListType_CabMic,
                "Dynamic", "Dynamic Angled", "Large Dynamic", "Condenser"));
        // Param and control share -12..12, giving 25 stops shown signed, e.g. "+2", "0", "-12".
        LAYOUTS.put(kID_LAYOUT_DISCRETESLIDER_SEMITONES, ParamLayoutDefs.discrete(-12, 12, DisplayFormat.SIGNED));
        // Two names give values 0 and 1, with 1 shown as "On".
        LAYOUTS.put(kID_LAYOUT_DISCRETESLIDER_ON_OFF, ParamLayoutDefs.names("Off", "On"));
        // Ten names give values 0..9, indexed in this order.
        LAYOUTS.put(kID_LAYOUT_DISCRETESLIDER_VARIAX_MODEL, ParamLayoutDefs.names("Single Coil", "Bright Single Coil", "Humbucker",
                "Hollow Body", "Semi Hollow", "Twelve String", "Acoustic", "Resonator", "Banjo", "Sitar"));
        LAYOUTS.put(kID_LAYOUT_DISCRETESLIDER_VARIAX_MAG_MODE, ParamLayoutDefs.names("Model", "Mag"));

        // Tempo sync: off shows the time (or speed) row, on shows the note row.
        LAYOUTS.put(kID_LAYOUT_SWITCH_DELAY_TIME_MODE, ParamLayoutDefs.names("Off", "On"));
        // Same two-value layout as the delay switch, kept under its own id so each can change
        // alone.
        LAYOUTS.put(kID_LAYOUT_SWITCH_MOD_SPEED_MODE, ParamLayoutDefs.names("Off", "On"));

        // Device settings. 1 means controlled by the guitar (EditorBuffer's VariaxSettings and
        // VariaxTuningMode are true).
        LAYOUTS.put(kID_LAYOUT_DISCRETESLIDER_VARIAX_SETTING, ParamLayoutDefs.names("Amp", "Guitar"));
        // Same names as the setting above, with 1 again meaning the guitar.
        LAYOUTS.put(kID_LAYOUT_DISCRETESLIDER_VARIAX_TUNING_MODE, ParamLayoutDefs.names("Amp", "Guitar"));
        // Indexes as EditorBuffer.setStereoWidthAsync and setCrossoverAsync take them.
        LAYOUTS.put(kID_LAYOUT_DISCRETESLIDER_FIREHAWK1500_LOGICAL_WIDTH, ParamLayoutDefs.names("Narrow", "Normal", "Wide"));
        // Three names give indexes 0..2.
        LAYOUTS.put(kID_LAYOUT_DISCRETESLIDER_FIREHAWK1500_SPEAKER_MODE, ParamLayoutDefs.names("Back Wall", "Floor", "Free Field"));
        // EditorBuffer.setBypassEQAsync bypasses the global EQ for a value below 1, so 0 shows the
        // bypass as on.
        LAYOUTS.put(kID_LAYOUT_DISCRETESLIDER_EQ_BYPASS, ParamLayoutDefs.names("On", "Off"));
        // 0 is "Off", 1 is "On".
        LAYOUTS.put(kID_LAYOUT_DISCRETESLIDER_GUITAR_ONLY, ParamLayoutDefs.names("Off", "On"));
        // Global EQ values are kept in Hz, Q and dB, as the device settings hold them.
        LAYOUTS.put(kID_LAYOUT_SLIDER_GLOBAL_EQ_LOSHELF_HZ, ParamLayoutDefs.logarithmic(slider, 5f, 1000f, 0f, 100f, DisplayFormat.HERTZ, 0, "Hz"));
        // Each global EQ frequency range spans 0..100 on the slider whatever its width: 20..1000
        // Hz here is a 50:1 ratio.
        LAYOUTS.put(kID_LAYOUT_SLIDER_GLOBAL_EQ_LO_HZ, ParamLayoutDefs.logarithmic(slider, 20f, 1000f, 0f, 100f, DisplayFormat.HERTZ, 0, "Hz"));
        LAYOUTS.put(kID_LAYOUT_SLIDER_GLOBAL_EQ_MID_HZ, ParamLayoutDefs.logarithmic(slider, 100f, 8000f, 0f, 100f, DisplayFormat.HERTZ, 0, "Hz"));
        // 500..16000 Hz, a 32:1 ratio, shown in kHz from 1000 Hz upward, e.g. "2.5 kHz".
        LAYOUTS.put(kID_LAYOUT_SLIDER_GLOBAL_EQ_HI_HZ, ParamLayoutDefs.logarithmic(slider, 500f, 16000f, 0f, 100f, DisplayFormat.HERTZ, 0, "Hz"));
        // 1000..20000 Hz is a 20:1 ratio, so the whole slider sits in the kHz display range.
        LAYOUTS.put(kID_LAYOUT_SLIDER_GLOBAL_EQ_HISHELF_HZ, ParamLayoutDefs.logarithmic(slider, 1000f, 20000f, 0f, 100f, DisplayFormat.HERTZ, 0, "Hz"));
        // Q spans 0.1..10, a 100:1 ratio, shown as a plain number with two decimals and no unit,
        // e.g. "0.71".
        LAYOUTS.put(kID_LAYOUT_SLIDER_GLOBAL_EQ_Q, ParamLayoutDefs.logarithmic(slider, 0.1f, 10f, 0f, 100f, DisplayFormat.DECIMAL, 2, ""));
        // Same numbers as the preset gain layout, under its own id.
        LAYOUTS.put(kID_LAYOUT_SLIDER_GLOBAL_EQ_GAIN, ParamLayoutDefs.linear(slider, -12f, 12f, -12f, 12f, DisplayFormat.DECIBELS, 1, "dB"));

        // Arguments alternate symbolic id and layout id, giving six rows in this order.
        ModelPanelViewDef amp = panel("Drive", kID_LAYOUT_SLIDER_0_TO_10, "Bass", kID_LAYOUT_SLIDER_0_TO_10,
                "Mid", kID_LAYOUT_SLIDER_0_TO_10, "Treble", kID_LAYOUT_SLIDER_0_TO_10,
                "Presence", kID_LAYOUT_SLIDER_0_TO_10, "ChVol", kID_LAYOUT_SLIDER_0_TO_10);
        // The HD amp panel adds a Sag row before ChVol, giving seven rows.
        ModelPanelViewDef hdAmp = panel("Drive", kID_LAYOUT_SLIDER_0_TO_10, "Bass", kID_LAYOUT_SLIDER_0_TO_10,
                "Mid", kID_LAYOUT_SLIDER_0_TO_10, "Treble", kID_LAYOUT_SLIDER_0_TO_10,
                "Presence", kID_LAYOUT_SLIDER_0_TO_10, "Sag", kID_LAYOUT_SLIDER_0_TO_10, "ChVol", kID_LAYOUT_SLIDER_0_TO_10);
        ModelPanelViewDef cab = panel("Mic", kID_LAYOUT_DISCRETESLIDER_CAB_MIC, "EarlyReflections", kID_LAYOUT_SLIDER_PERCENT);
        ModelPanelViewDef drive = panel("Drive", kID_LAYOUT_SLIDER_0_TO_10, "Tone", kID_LAYOUT_SLIDER_0_TO_10,
                "Level", kID_LAYOUT_SLIDER_0_TO_10);
        ModelPanelViewDef stompComp = panel("Sustain", kID_LAYOUT_SLIDER_0_TO_10, "Level", kID_LAYOUT_SLIDER_0_TO_10);
        ModelPanelViewDef filter = panel("Sensitivity", kID_LAYOUT_SLIDER_0_TO_10, "Q", kID_LAYOUT_SLIDER_0_TO_10,
                "Mix", kID_LAYOUT_SLIDER_PERCENT);
        ModelPanelViewDef pitch = panel("Pitch", kID_LAYOUT_DISCRETESLIDER_SEMITONES, "Mix", kID_LAYOUT_SLIDER_PERCENT);
        ModelPanelViewDef synth = panel("Filter", kID_LAYOUT_SLIDER_0_TO_10, "Attack", kID_LAYOUT_SLIDER_0_TO_10,
                "Mix", kID_LAYOUT_SLIDER_PERCENT);
        // The switch row must come first, followed by the speed row and then the note row it
        // toggles between; reordering these breaks the three-row tempo-sync pattern.
        ModelPanelViewDef mod = panel("@temposync", kID_LAYOUT_SWITCH_MOD_SPEED_MODE, "Speed", kID_LAYOUT_SLIDER_MOD_SPEED_HZ,
                "SpeedNote", kID_LAYOUT_DISCRETESLIDER_NOTE_MOD, "Depth", kID_LAYOUT_SLIDER_0_TO_10, "Mix", kID_LAYOUT_SLIDER_PERCENT);
        ModelPanelViewDef tremolo = panel("@temposync", kID_LAYOUT_SWITCH_MOD_SPEED_MODE, "Speed", kID_LAYOUT_SLIDER_MOD_SPEED_HZ,
                "SpeedNote", kID_LAYOUT_DISCRETESLIDER_NOTE_MOD, "Depth", kID_LAYOUT_SLIDER_0_TO_10, "Wave", kID_LAYOUT_SLIDER_0_TO_10);
        // Same tempo-sync pattern for delays: switch, then Time in ms, then TimeNote.
        ModelPanelViewDef delay = panel("@temposync", kID_LAYOUT_SWITCH_DELAY_TIME_MODE, "Time", kID_LAYOUT_SLIDER_DELAY_TIME_MS,
                "TimeNote", kID_LAYOUT_DISCRETESLIDER_NOTE_DELAY, "Feedback", kID_LAYOUT_SLIDER_0_TO_10, "Mix", kID_LAYOUT_SLIDER_PERCENT);
        ModelPanelViewDef reverb = panel("Decay", kID_LAYOUT_SLIDER_0_TO_10, "PreDelay", kID_LAYOUT_SLIDER_PREDELAY_MS,
                "Tone", kID_LAYOUT_SLIDER_0_TO_10, "Mix", kID_LAYOUT_SLIDER_PERCENT);
        ModelPanelViewDef pedal = panel("Position", kID_LAYOUT_SLIDER_PERCENT);
        ModelPanelViewDef gate = panel("Threshold", kID_LAYOUT_SLIDER_GATE_THRESHOLD_DB, "Decay", kID_LAYOUT_SLIDER_0_TO_10);
        ModelPanelViewDef comp = panel("Threshold", kID_LAYOUT_SLIDER_0_TO_10, "Gain", kID_LAYOUT_SLIDER_0_TO_10);
        // Nine rows: four frequency and gain pairs share the EQ frequency and gain layouts, and
        // Level reuses the gain layout.
        ModelPanelViewDef eq = panel("LowFreq", kID_LAYOUT_SLIDER_EQ_FREQ_HZ, "LowGain", kID_LAYOUT_SLIDER_GAIN_DB,
                "LowMidFreq", kID_LAYOUT_SLIDER_EQ_FREQ_HZ, "LowMidGain", kID_LAYOUT_SLIDER_GAIN_DB,
                "HighMidFreq", kID_LAYOUT_SLIDER_EQ_FREQ_HZ, "HighMidGain", kID_LAYOUT_SLIDER_GAIN_DB,
                "HighFreq", kID_LAYOUT_SLIDER_EQ_FREQ_HZ, "HighGain", kID_LAYOUT_SLIDER_GAIN_DB,
                "Level", kID_LAYOUT_SLIDER_GAIN_DB);
        ModelPanelViewDef fxLoop = panel("Send", kID_LAYOUT_SLIDER_GAIN_DB, "Return", kID_LAYOUT_SLIDER_GAIN_DB,
                "Mix", kID_LAYOUT_SLIDER_PERCENT);
        ModelPanelViewDef looper = panel("PlaybackLevel", kID_LAYOUT_SLIDER_PERCENT, "HalfSpeed", kID_LAYOUT_DISCRETESLIDER_ON_OFF);
        // Ten rows: model, mag mode and tone, then six string tunings, each a -12..12 semitone
        // slider.
        ModelPanelViewDef guitar = panel("@variaxmodel", kID_LAYOUT_DISCRETESLIDER_VARIAX_MODEL,
                "@modelmagmode", kID_LAYOUT_DISCRETESLIDER_VARIAX_MAG_MODE, "@toneknob", kID_LAYOUT_SLIDER_0_TO_10,
                "@string1tuning", kID_LAYOUT_DISCRETESLIDER_SEMITONES, "@string2tuning", kID_LAYOUT_DISCRETESLIDER_SEMITONES,
                "@string3tuning", kID_LAYOUT_DISCRETESLIDER_SEMITONES, "@string4tuning", kID_LAYOUT_DISCRETESLIDER_SEMITONES,
                "@string5tuning", kID_LAYOUT_DISCRETESLIDER_SEMITONES, "@string6tuning", kID_LAYOUT_DISCRETESLIDER_SEMITONES);

        // amps.models, amps_hd.models, cabs.models
        assign(amp, 101, 102, 103, 104, 105);
        // Ids registered here must match the model ids in the assets; any id left out gets no
        // panel, and the getter returns null for it.
        assign(hdAmp, 201, 202, 203);
        assign(cab, 301, 302, 303);
        // stomps.models, stomps_hd.models
        assign(drive, 401, 403, 501);
        assign(stompComp, 402);
        assign(filter, 451);
        assign(pitch, 452);
        // One panel serves the stomp 453 and the HD synth 551.
        assign(synth, 453, 551);
        // mod.models, delay.models
        assign(mod, 601, 602);
        assign(tremolo, 603);
        // One panel serves the delays 701 to 703 and the HD delay 801.
        assign(delay, 701, 702, 703, 801);
        // reverbs.models, reverbs_mclass.models, wahs.models
        assign(reverb, 901, 902, 903, 1001, 1002);
        // The pedal panel serves both wahs here and the fixed volume pedal 1201 below.
        assign(pedal, 1101, 1102);
        // fixed.models: VolumePedal, Gate, SharcPodFixedComp, ParaGraphic4_band, FXLoop, LooperFx500, @variax
        assign(pedal, 1201);
        assign(gate, 1202);
        assign(comp, 1203);
        assign(eq, 1204);
        assign(fxLoop, 1205);
        assign(looper, 1206);
        assign(guitar, 1207);
    }

    /**
     * The layout of a layout id, or null when it has none.
     */
    public static ParamLayoutDefs GetParamIDLayoutDefFromParamLayoutType(ParamLayoutID layoutID) {
        // EnumMap.get returns null both for an id never put and for a null id.
        return LAYOUTS.get(layoutID);
    }

    /**
     * The slider panel of a model id, or null for an unknown id.
     */
    public static ModelPanelViewDef GetModelPanelViewDefForModelID(int modelId) {
        // The int is autoboxed for the HashMap lookup; an id outside every assign call gives null.
        return PANELS.get(modelId);
    }

    public static boolean IS_HD_AMP(int id) {
        // Half-open range: 200 and 299 are HD amps, 300 is not.
        return id >= 200 && id < 300;
    }

    public static boolean IS_HD_STOMP(int id) {
        // Only 500..549 counts; 550 and above belong to the HD synth check, so 501 is a stomp and
        // 551 is not.
        return id >= 500 && id < 550;
    }

    public static boolean IS_HD_SYNTH(int id) {
        // 550..599 holds the HD synths, e.g. 551.
        return id >= 550 && id < 600;
    }

    public static boolean IS_HD_DELAY(int id) {
        // 800..899, e.g. 801.
        return id >= 800 && id < 900;
    }

    public static boolean IS_HD_REVERB(int id) {
        // 1000..1099, e.g. 1001 and 1002.
        return id >= 1000 && id < 1100;
    }

    /**
     * Builds a panel from pairs of (symbolic id, layout id).
     */
    private static ModelPanelViewDef panel(Object... symbolicIdsAndLayouts) {
        // The row count is half the argument count, rounded down, so an unpaired last argument is
        // dropped; an argument of the wrong type throws ClassCastException, which inside the
        // static initializer stops the class from loading.
        ParamViewDef[] views = new ParamViewDef[symbolicIdsAndLayouts.length / 2];
        for (int i = 0; i < views.length; i++) {
            views[i] = new ParamViewDef((String) symbolicIdsAndLayouts[2 * i], (ParamLayoutID) symbolicIdsAndLayouts[2 * i + 1]);
        }
        return new ModelPanelViewDef(views);
    }

    private static void assign(ModelPanelViewDef panel, int... modelIds) {
        for (int modelId : modelIds) {
            // A later assign for the same id would replace the earlier panel; each id in the calls
            // above appears once.
            PANELS.put(modelId, panel);
        }
    }

    private static String[] reversed(String[] values) {
        // Works on a new array, leaving the input as it was, e.g. {"a", "b", "c"} gives {"c", "b",
        // "a"}.
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[values.length - 1 - i];
        }
        return result;
    }
}
