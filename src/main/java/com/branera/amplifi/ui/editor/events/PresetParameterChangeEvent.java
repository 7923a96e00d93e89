/*
 * Fixed record of one parameter change posted on the bus, with helpers that read the raw value as
 * a float, a boolean or a string.
 */
package com.branera.amplifi.ui.editor.events;

/**
 * A value of the preset changed: a processor's param ("@enabled", "@model" included) or a
 * "global" value ("@tempo", "@fs1group".."@fs5group"). wasOnDevice tells a change made at the amp
 * from one made in the app.
 */
public class PresetParameterChangeEvent {

    private final String groupId;
    private final String paramId;
    private final Object value;
    private final boolean onDevice;

    public PresetParameterChangeEvent(String groupId, String paramId, Object value, boolean onDevice) {
        this.groupId = groupId;
        this.paramId = paramId;
        this.value = value;
        this.onDevice = onDevice;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getParamId() {
        return paramId;
    }

    public Object getValue() {
        return value;
    }

    public boolean wasOnDevice() {
        return onDevice;
    }

    public float getValueAsFloat() {
        // Booleans become 1 or 0 and numbers give their float value, e.g. Integer 3 gives 3.0. Any
        // other type, or null, throws.
        return value instanceof Boolean ? (((Boolean) value) ? 1f : 0f) : ((Number) value).floatValue();
    }

    public boolean getValueAsBoolean() {
        // A number counts as true when it is not zero, so 0.5 gives true; other types, or null,
        // throw.
        return value instanceof Boolean ? (Boolean) value : ((Number) value).floatValue() != 0f;
    }

    public String getValueAsString() {
        // Null stays null rather than becoming the text "null".
        return value == null ? null : value.toString();
    }
}
