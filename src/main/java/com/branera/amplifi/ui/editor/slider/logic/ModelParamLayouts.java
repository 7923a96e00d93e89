/*
 * Stateless conversions driven entirely by a ParamLayoutDefs. Parameter and control values map
 * through a 0..1 fraction of their ranges, either linearly or logarithmically, and the display
 * value and string are derived from the control value. ParamValueToControlValue and
 * ControlValueToParamValue invert each other, apart from clamping and the rounding on discrete
 * layouts.
 */
package com.branera.amplifi.ui.editor.slider.logic;

import com.branera.amplifi.line6logic.ParamLayoutDefs;

import java.util.Locale;

/**
 * Converts between the three values of a slider: the parameter value (as stored in the preset or
 * device setting), the control value (the slider position, in the layout's control range) and
 * the display value (the number the user reads: the control value for linear layouts, the
 * parameter value for logarithmic ones, the index for discrete ones).
 */
public class ModelParamLayouts {

    public static float ParamValueToControlValue(float paramValue, ParamLayoutDefs layout) {
        // Clamped first, so the fraction stays in 0..1 and the logarithm never sees a value below
        // the minimum.
        float param = clamp(paramValue, layout.getParamMin(), layout.getParamMax());
        float fraction;
        if (layout.isLogScale()) {
            // Log scale: the fraction is log(p/min) / log(max/min), so the minimum must be
            // positive. For example, range 20..20000 with p = 632 gives about 0.5.
            fraction = (float) (Math.log(param / layout.getParamMin()) / Math.log(layout.getParamMax() / layout.getParamMin()));
        } else {
            // Linear scale: for example, parameter range 0..1 at 0.25 gives a fraction of 0.25.
            fraction = (param - layout.getParamMin()) / (layout.getParamMax() - layout.getParamMin());
        }
        // For example, fraction 0.25 on control range 0..10 gives 2.5, which only a discrete
        // layout rounds to 3.
        float control = layout.getControlMin() + fraction * (layout.getControlMax() - layout.getControlMin());
        return layout.isDiscrete() ? Math.round(control) : control;
    }

    public static float ControlValueToParamValue(float controlValue, ParamLayoutDefs layout) {
        // Clamped, and rounded on discrete layouts, before the fraction is taken, so only whole
        // steps map back.
        float control = clamp(controlValue, layout.getControlMin(), layout.getControlMax());
        if (layout.isDiscrete()) {
            control = Math.round(control);
        }
        float fraction = (control - layout.getControlMin()) / (layout.getControlMax() - layout.getControlMin());
        if (layout.isLogScale()) {
            // Inverse of the log mapping, min * (max/min)^fraction. For example, range 20..20000
            // at 0.5 gives about 632.
            return (float) (layout.getParamMin() * Math.pow(layout.getParamMax() / layout.getParamMin(), fraction));
        }
        return layout.getParamMin() + fraction * (layout.getParamMax() - layout.getParamMin());
    }

    /**
     * For image layouts this is the index into the image list.
     */
    public static float ControlValueToDisplayValue(float controlValue, ParamLayoutDefs layout) {
        // Log layouts display the parameter value itself rather than the control position.
        if (layout.isLogScale()) {
            return ControlValueToParamValue(controlValue, layout);
        }
        float control = clamp(controlValue, layout.getControlMin(), layout.getControlMax());
        if (layout.isDiscrete()) {
            control = Math.round(control);
            if (layout.getDisplayFormat() == ParamLayoutDefs.DisplayFormat.NAMES) {
                // Named values are indexed from zero, so control 3 on a 2..5 layout gives index 1.
                return control - layout.getControlMin();
            }
        }
        return control;
    }

    public static String ControlValueToDisplayString(float controlValue, ParamLayoutDefs layout) {
        float value = ControlValueToDisplayValue(controlValue, layout);
        switch (layout.getDisplayFormat()) {
            case NAMES:
                // The display value is cast to an int and used as an index into the names array.
                return layout.getValueNames()[(int) value];
            case SIGNED:
                int steps = Math.round(value);
                // Positive steps get an explicit plus, while zero and negatives print as they are:
                // 3 gives "+3" and -2 gives "-2".
                return steps > 0 ? "+" + steps : Integer.toString(steps);
            case DECIBELS:
                // Values that round to 0.0 show without a sign.
                if (Math.abs(value) < 0.05f) {
                    return "0.0 dB";
                }
                // The sign is always printed, so 6 shows as "+6.0 dB" and -3.2 as "-3.2 dB".
                return String.format(Locale.US, "%+.1f dB", value);
            case HERTZ:
                // The thresholds sit where the rounding of the lower format would reach the next.
                if (value >= 999.5f) {
                    // For example, 999.5 shows as 1.0 kHz rather than "1000 Hz", and 2500 shows as
                    // 2.5 kHz.
                    return String.format(Locale.US, "%.1f kHz", value / 1000f);
                }
                if (value < 9.995f) {
                    // Values below 9.995 get two decimals. From 9.995 on, two decimals would give
                    // 10.00, so whole Hz are used.
                    return String.format(Locale.US, "%.2f Hz", value);
                }
                return String.format(Locale.US, "%.0f Hz", value);
            case MILLISECONDS:
                if (value >= 999.5f) {
                    // For example, 1500 shows as 1.50 s and 999.4 as 999 ms.
                    return String.format(Locale.US, "%.2f s", value / 1000f);
                }
                return String.format(Locale.US, "%.0f ms", value);
            case DECIMAL:
            default:
                // The layout gives the number of decimals, and the unit is appended with no space;
                // 2 decimals give "12.50" followed by the unit.
                return String.format(Locale.US, "%." + layout.getDecimals() + "f", value) + layout.getUnit();
        }
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
