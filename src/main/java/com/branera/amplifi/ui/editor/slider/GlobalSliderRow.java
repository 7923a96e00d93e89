/*
 * Shows one device parameter as a labelled slider row with a formatted value, and reports slider
 * moves to a listener as an on/off flag. The row is empty until init runs. init inflates the row
 * layout, binds the slider and both text views, and looks up the layout definition from the view
 * definition's layout ID. It then fills the label, initialises the slider, shows its starting
 * value and hooks a change listener. From then on, each slider move refreshes the value text and,
 * if a listener is set, tells it whether the value rounds to 1.
 */
package com.branera.amplifi.ui.editor.slider;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.branera.amplifi.R;
import com.branera.amplifi.device.data.Param;
import com.branera.amplifi.line6logic.ParamLayoutDefs;
import com.branera.amplifi.line6logic.ParamViewDef;
import com.branera.amplifi.line6logic.SlidersLogicLib;
import com.branera.amplifi.ui.editor.processor.ProcessorType;
import com.branera.amplifi.ui.editor.slider.logic.ModelParamLayouts;

public class GlobalSliderRow extends FrameLayout {
	private ProductSpecificSlider slider;
	private TextView sliderLabelTextView;
	private TextView sliderValueTextView;	
	/**
	 * Optional; while it is null, slider moves only refresh the value text.
	 */
	private GlobalSliderValueChangedListener globalSliderValueChangedListener;

	public GlobalSliderRow(Context context) {
		super(context);
	}

	public GlobalSliderRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GlobalSliderRow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Returns false when the layout ID has no definition. In that case the slider field is already
	 * bound but the label, value text and change listener are left unset. getSlider returns null
	 * until this has run.
	 */
	public boolean init(Param param, ParamViewDef paramViewDef, ProcessorType processorType){	
		inflate(getContext(),R.layout.slider_row,this);

		slider=(ProductSpecificSlider)findViewById(R.id.slider);
		sliderLabelTextView=(TextView)findViewById(R.id.tv_slider_label);				
		sliderValueTextView=(TextView)findViewById(R.id.tv_slider_value);

		final ParamLayoutDefs paramLayoutDef=SlidersLogicLib.GetParamIDLayoutDefFromParamLayoutType(paramViewDef.getLayoutID());
		if (paramLayoutDef==null){
			return false;
		}

		sliderLabelTextView.setText(param.name);
		slider.init(param,paramLayoutDef,processorType);
		// Takes the starting value from the slider after its own init, so the text matches
		// wherever the slider placed itself.
		sliderValueTextView.setText(ModelParamLayouts.ControlValueToDisplayString(slider.getValue(), paramLayoutDef)); 
		slider.setValueChangeListener(new Slider.ValueChangeListener() {
			@Override
			public void onValueChanged(float v) {
				sliderValueTextView.setText(ModelParamLayouts.ControlValueToDisplayString(v, paramLayoutDef));
				// The on flag is true only when the value rounds to exactly 1. For example, 0.6
				// and 1.4 both give true, while 0.4 and 1.6 give false.
				if (globalSliderValueChangedListener!=null)
					globalSliderValueChangedListener.onValueChanged(Math.round(v)==1);
			}
		});

		return true;

	}

	public ProductSpecificSlider getSlider() {
		return slider;
	}


	public void setGlobalSliderValueChangedListener(GlobalSliderValueChangedListener globalSliderValueChangedListener) {
		this.globalSliderValueChangedListener = globalSliderValueChangedListener;
	}

	public interface GlobalSliderValueChangedListener{
		void onValueChanged(boolean on);
	}
}
