/*
 * Fixed set of the block kinds shown in the editor, each carrying a display label, two drawable
 * ids, ARGB colours, flags for effect status, device changing and foot switch assignment, and a
 * group label. Callers read these through getters; canDrag is the only derived answer, computed
 * from a fixed set of constants. The STOMP, DELAY, SYNTH and REVERB HD variants match their base
 * type in everything except the slider drawable.
 */
package com.branera.amplifi.ui.editor.processor;

import com.branera.amplifi.R;

public enum ProcessorType {
    /**
     * Colours are 0xAARRGGBB ints with full alpha; only STOMP and STOMP_HD use a tweak colour that
     * differs from the main one.
     */
    GATE("Gate", R.drawable.block_gate, R.drawable.block_gate, 0xffA7A7A7, 0xffA7A7A7, false, false, null, false),
    VOLUME("Vol", R.drawable.block_volume, R.drawable.block_volume, 0xff6ECCB3, 0xff6ECCB3, false, false, null, false),
    WAH("Wah", R.drawable.block_wah, R.drawable.block_wah, 0xffB38EC1, 0xffB38EC1, false, true, "Wahs", false),
    STOMP("Stomp", R.drawable.block_stomp, R.drawable.block_stomp, 0xffffff00, 0xffB3B63D, true, true, "Drives & Dynamics", true),
    STOMP_HD("Stomp", R.drawable.block_stomp_hd, R.drawable.block_stomp, 0xffffff00, 0xffB3B63D, true, true, "Drives & Dynamics", true),
    MOD("Mod", R.drawable.block_mod, R.drawable.block_mod, 0xff26A9E0, 0xff26A9E0, true, true, "Mods", true),
    DELAY("Delay", R.drawable.block_delay, R.drawable.block_delay, 0xff02AE22, 0xff02AE22, true, true, "Delays", true),
    DELAY_HD("Delay", R.drawable.block_delay_hd, R.drawable.block_delay, 0xff02AE22, 0xff02AE22, true, true, "Delays", true),
    SYNTH("Synth", R.drawable.block_synth, R.drawable.block_synth, 0xffB56FDE, 0xffB56FDE, true, true, "Filters, Synths and Pitch", true),
    SYNTH_HD("Synth", R.drawable.block_synth_hd, R.drawable.block_synth, 0xffB56FDE, 0xffB56FDE, true, true, "Filters, Synths and Pitch", true),
    REVERB("Reverb", R.drawable.block_reverb, R.drawable.block_reverb, 0xffF05A28, 0xffF05A28, false, true, "Reverbs", true),
    REVERB_HD("Reverb", R.drawable.block_reverb_hd, R.drawable.block_reverb, 0xffF05A28, 0xffF05A28, false, true, "Reverbs", true),
    AMP("Amp", R.drawable.block_amp, R.drawable.block_amp, 0xffff0000, 0xffff0000, false, true, "Amps", false),
    AMP_HD("HD Amp", R.drawable.block_amp_blue_hd, R.drawable.block_amp_blue, 0xff0D6ADC, 0xff0D6ADC, false, true, "Amps", false),
    CAB("Cab", R.drawable.block_cab, R.drawable.block_cab, 0xffA7A7A7, 0xffA7A7A7, false, true, "Cabinets", false),
    COMPRESSOR("Comp", R.drawable.block_comp, R.drawable.block_comp, 0xffB0B336, 0xffB0B336, false, false, null, true),
    EQ("EQ", R.drawable.block_eq, R.drawable.block_eq, 0xffA7A7A7, 0xffA7A7A7, false, false, null, false),
    EQ_GAIN("EQ Gain", R.drawable.block_eq, R.drawable.block_eq, 0xffA7A7A7, 0xffA7A7A7, false, false, null, false),
    VARIAX("Variax", R.drawable.block_variax, R.drawable.block_variax, 0xffA7A7A7, 0xffA7A7A7, false, false, null, false),
    FX_LOOP("FX Loop", R.drawable.block_fxloop, R.drawable.block_fxloop, 0xff18B1A6, 0xff18B1A6, true, false, null, true),
    SIMPLE_LOOPER("Looper", R.drawable.block_looper, R.drawable.block_looper, 0xffA7A7A7, 0xffA7A7A7, false, false, null, true);

    private final String label;
    /**
     * Used for the slider view; for HD types this is the HD drawable while flowViewDrawableId
     * stays the base one.
     */
    private final int sliderDrawableId;
    private final int flowViewDrawableId;
    /**
     * True for the stomp, mod, delay and synth types, their HD variants, and FX_LOOP.
     */
    private final boolean isFx;
    private final int color;
    private final int tweakColor;
    /**
     * Every constant with this true has a non-null classLabel; the rest pass null.
     */
    private final boolean canChangeDevice;
    private final boolean canAssignFootSwitch;
    /**
     * Null for GATE, VOLUME, COMPRESSOR, EQ, EQ_GAIN, VARIAX, FX_LOOP and SIMPLE_LOOPER, so
     * callers must handle null.
     */
    private String classLabel;

    /**
     * New constants must pass arguments in this order, which differs from the field order: color
     * and tweakColor come before isFx.
     */
    private ProcessorType(String label, int sliderDrawableId, int flowViewDrawableId, int color, int tweakColor, boolean isFx,
                          boolean canChangeDevice, String classLabel, boolean canAssignFootSwitch) {
        this.label = label;
        this.sliderDrawableId = sliderDrawableId;
        this.flowViewDrawableId = flowViewDrawableId;
        this.isFx = isFx;
        this.color = color;
        this.tweakColor = tweakColor;
        this.canChangeDevice = canChangeDevice;
        this.classLabel = classLabel;
        this.canAssignFootSwitch = canAssignFootSwitch;
    }

    /**
     * HD and base types share a label, except AMP_HD, which reads HD Amp.
     */
    public String getLabel() {
        return label;
    }

    public boolean isFx() {
        return isFx;
    }

    public boolean canChangeDevice() {
        return canChangeDevice;
    }

    public int getColor() {
        return color;
    }

    public int getTweakColor() {
        return tweakColor;
    }

    /**
     * The draggable set is the isFx set plus VOLUME, REVERB, REVERB_HD and SIMPLE_LOOPER. It is
     * written out here, so a new constant must be added by hand to become draggable.
     */
    public boolean canDrag() {
        return this == ProcessorType.STOMP ||
                this == ProcessorType.STOMP_HD ||
                this == ProcessorType.MOD ||
                this == ProcessorType.DELAY ||
                this == ProcessorType.DELAY_HD ||
                this == ProcessorType.SYNTH ||
                this == ProcessorType.SYNTH_HD ||
                this == ProcessorType.VOLUME ||
                this == ProcessorType.REVERB ||
                this == ProcessorType.REVERB_HD ||
                this == ProcessorType.FX_LOOP ||
                this == ProcessorType.SIMPLE_LOOPER;
    }


    public String getClassLabel() {
        return classLabel;
    }

    public int getFlowViewDrawableId() {
        return flowViewDrawableId;
    }

    public int getSliderDrawableId() {
        return sliderDrawableId;
    }

    /**
     * True for the isFx types plus REVERB, REVERB_HD, COMPRESSOR and SIMPLE_LOOPER.
     */
    public boolean canAssignFootSwitch() {
        return canAssignFootSwitch;
    }

}
