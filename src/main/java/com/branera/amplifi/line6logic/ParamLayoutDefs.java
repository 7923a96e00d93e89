package com.branera.amplifi.line6logic;

/**
 * How one layout maps a parameter value to the slider (control) value and how the value is shown.
 * The parameter lies in [paramMin, paramMax] and the control in [controlMin, controlMax]; the two
 * ranges are mapped onto each other linearly or, for frequencies and Q, logarithmically. For
 * discrete types the control values are the integers of the control range.
 * ModelParamLayouts does the conversions.
 */
public class ParamLayoutDefs {

    /**
     * How the display value is turned into text.
     */
    public enum DisplayFormat {
        /** The number with {@code decimals} places followed by {@code unit}, e.g. "5.0", "50%". */
        DECIMAL,
        /** Signed decibels with one place, e.g. "+3.0 dB", "0.0 dB". */
        DECIBELS,
        /** Hertz: "2.50 Hz" below 10 Hz, "150 Hz" below 1 kHz, "2.5 kHz" from there. */
        HERTZ,
        /** Milliseconds: "350 ms" below one second, "1.20 s" from there. */
        MILLISECONDS,
        /** Signed whole number, e.g. "+2", "0", "-12". */
        SIGNED,
        /** The name at index (control value - control minimum). */
        NAMES
    }

    private final SliderType controlType;
    private final ParamImageListType imageListType;
    private final float paramMin;
    private final float paramMax;
    private final float controlMin;
    private final float controlMax;
    private final boolean logScale;
    private final DisplayFormat displayFormat;
    private final int decimals;
    private final String unit;
    private final String[] valueNames;

    private ParamLayoutDefs(SliderType controlType, ParamImageListType imageListType, float paramMin, float paramMax,
                            float controlMin, float controlMax, boolean logScale, DisplayFormat displayFormat,
                            int decimals, String unit, String[] valueNames) {
        this.controlType = controlType;
        this.imageListType = imageListType;
        this.paramMin = paramMin;
        this.paramMax = paramMax;
        this.controlMin = controlMin;
        this.controlMax = controlMax;
        this.logScale = logScale;
        this.displayFormat = displayFormat;
        this.decimals = decimals;
        this.unit = unit;
        this.valueNames = valueNames;
    }

    /**
     * A continuous layout whose control range is a linear rescale of the parameter range. The
     * display value is the control value.
     */
    static ParamLayoutDefs linear(SliderType controlType, float paramMin, float paramMax, float controlMin, float controlMax,
                                  DisplayFormat displayFormat, int decimals, String unit) {
        return new ParamLayoutDefs(controlType, ParamImageListType.kParamImageListType_None, paramMin, paramMax,
                controlMin, controlMax, false, displayFormat, decimals, unit, null);
    }

    /**
     * A continuous layout where equal slider steps are equal ratios of the parameter. The
     * display value is the parameter value.
     */
    static ParamLayoutDefs logarithmic(SliderType controlType, float paramMin, float paramMax, float controlMin, float controlMax,
                                       DisplayFormat displayFormat, int decimals, String unit) {
        return new ParamLayoutDefs(controlType, ParamImageListType.kParamImageListType_None, paramMin, paramMax,
                controlMin, controlMax, true, displayFormat, decimals, unit, null);
    }

    /**
     * A discrete layout over the integers min..max, the parameter being the same integer.
     */
    static ParamLayoutDefs discrete(int min, int max, DisplayFormat displayFormat) {
        return new ParamLayoutDefs(SliderType.kDiscreteType_Slider, ParamImageListType.kParamImageListType_None, min, max,
                min, max, false, displayFormat, 0, "", null);
    }

    /**
     * A discrete layout over 0..names.length-1, each value shown by its name.
     */
    static ParamLayoutDefs names(String... names) {
        return new ParamLayoutDefs(SliderType.kDiscreteType_Slider, ParamImageListType.kParamImageListType_None, 0, names.length - 1,
                0, names.length - 1, false, DisplayFormat.NAMES, 0, "", names);
    }

    /**
     * A discrete layout over 0..names.length-1 shown as the image of that index in the given list.
     */
    static ParamLayoutDefs images(ParamImageListType imageListType, String... names) {
        return new ParamLayoutDefs(SliderType.kDiscreteType_SliderWithImageValue, imageListType, 0, names.length - 1,
                0, names.length - 1, false, DisplayFormat.NAMES, 0, "", names);
    }

    public SliderType getParamUIControlType() {
        return controlType;
    }

    public ParamImageListType getParamUISecImageListType() {
        return imageListType;
    }

    public boolean isDiscrete() {
        return controlType == SliderType.kDiscreteType_Slider || controlType == SliderType.kDiscreteType_SliderWithImageValue;
    }

    public float getParamMin() {
        return paramMin;
    }

    public float getParamMax() {
        return paramMax;
    }

    public float getControlMin() {
        return controlMin;
    }

    public float getControlMax() {
        return controlMax;
    }

    public boolean isLogScale() {
        return logScale;
    }

    public DisplayFormat getDisplayFormat() {
        return displayFormat;
    }

    public int getDecimals() {
        return decimals;
    }

    public String getUnit() {
        return unit;
    }

    public String[] getValueNames() {
        return valueNames;
    }
}
