/*
 * Mutable holder that pairs one parameter's current value with what a slider needs: processor
 * description, model id, Param and processor type. The value may be a Number, a Boolean or null.
 * It is turned into a double for display and, after an edit, back into the parameter's stored
 * type.
 */
package com.branera.amplifi.ui.editor.slider;

import com.branera.amplifi.device.data.Param;
import com.branera.amplifi.ui.editor.processor.ProcessorType;
import com.branera.amplifi.ui.editor.processor.ProcessorViewDescription;

/**
 * The current value of one parameter of one processor, with what a slider needs to show it.
 */
public class SingleSliderValue extends SliderValue {

    /**
     * Kept as an Object because parameters are stored as bool, int or float. setValue replaces it
     * with no conversion.
     */
    private Object value;
    private final ProcessorViewDescription processorViewDescription;
    private final int modelId;
    private final Param param;
    private final ProcessorType processorType;

    public SingleSliderValue(Object value, ProcessorViewDescription processorViewDescription, int modelId, Param param,
                             ProcessorType processorType) {
        this.value = value;
        this.processorViewDescription = processorViewDescription;
        this.modelId = modelId;
        this.param = param;
        this.processorType = processorType;
    }

    public Param getParam() {
        return param;
    }

    public int getModelId() {
        return modelId;
    }

    public ProcessorType getProcessorType() {
        return processorType;
    }

    /**
     * Read from the description each time, so an fx block renamed by a reorder is addressed by
     * its new id.
     */
    public String getProcessorNameId() {
        return processorViewDescription.getProcessorNameId();
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Numbers as they are, booleans as 1 or 0, and null when there is no value.
     */
    public Double getValueAsDouble() {
        // Integer, Float and any other Number subclass all take this branch.
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        } else if (value instanceof Boolean) {
            return ((Boolean) value) ? 1.0 : 0.0;
        }
        return null;
    }

    /**
     * Converts a parameter value to the type the preset stores for this parameter: Boolean for
     * "bool" (0.4 gives false, 0.6 true), Integer for "int" (rounded) and Float otherwise.
     */
    public Object getValueInProperType(double paramValue) {
        if ("bool".equals(param.type)) {
            // Math.round of a double gives a long, and 0.5 rounds up, so 0.5 counts as true.
            return Math.round(paramValue) != 0;
        } else if ("int".equals(param.type)) {
            // Half values round up, so 2.5 gives 3 and -2.5 gives -2.
            return (int) Math.round(paramValue);
        }
        // Any other type, a null type included, ends up as a float and may lose double precision.
        return (float) paramValue;
    }
}
