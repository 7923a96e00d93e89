/*
 * A SliderRow whose slider reports straight to a VolumeChangeListener instead of through a preset
 * value. After the base init, its own slider listener updates the value text from the control
 * value, converts that value to the parameter scale with the slider's layout and passes it on.
 */
package com.branera.amplifi.ui.editor.slider;

import android.content.Context;
import android.util.AttributeSet;

import com.branera.amplifi.device.data.Param;
import com.branera.amplifi.line6logic.ParamViewDef;
import com.branera.amplifi.ui.editor.processor.ProcessorType;
import com.branera.amplifi.ui.editor.slider.logic.ModelParamLayouts;

/**
 * Slider row of the output screen. It is not bound to a preset processor: a moved slider is
 * reported as a parameter value (the same scale setupUIWithValue takes) to a VolumeChangeListener,
 * which writes it to the amp.
 */
public class VolumeSliderRow extends SliderRow {

    private VolumeChangeListener volumeChangeListener;

    public VolumeSliderRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Inflates the row and replaces the slider's listener, because the row has no preset value
     * (SingleSliderValue) the base listener could report.
     */
    @Override
    public boolean init(Param param, ParamViewDef paramViewDef, ProcessorType processorType) {
        if (!super.init(param, paramViewDef, processorType)) {
            return false;
        }
        // Set after super.init so it replaces the listener the base row attached.
        slider.setValueChangeListener(new Slider.ValueChangeListener() {
            @Override
            public void onValueChanged(float v) {
                setValueText(v);
                // With no listener set, the text still follows the slider but nothing is reported.
                if (volumeChangeListener != null) {
                    // For example, on a linear layout with control range 0..10 and parameter range
                    // 0..1, control 5 is reported as 0.5.
                    float paramValue = ModelParamLayouts.ControlValueToParamValue(v, slider.getParamLayoutDef());
                    volumeChangeListener.onVolumeChanged(paramValue);
                }
            }
        });
        return true;
    }

    public void setVolumeChangeListener(VolumeChangeListener volumeChangeListener) {
        this.volumeChangeListener = volumeChangeListener;
    }

    public interface VolumeChangeListener {
        /**
         * @param scaledValue the slider's position as a parameter value
         */
        void onVolumeChanged(float scaledValue);
    }
}
