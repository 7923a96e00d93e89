/*
 * Displays one processor parameter as a slider row with a label, a value shown as text or as a
 * note or mic image, and a collapsible tweak section. The public init finds the parameter's view
 * definition in the model's panel and hands it to the protected init. The protected init inflates
 * the layout, binds every view, resolves the layout definition, sets up the slider and hooks its
 * listener. Incoming parameter values are converted to control values for the slider. Slider moves
 * are converted back to parameter values and sent out with the processor and parameter IDs. The
 * tweak methods rely on views bound during init.
 */
package com.branera.amplifi.ui.editor.slider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branera.amplifi.R;
import com.branera.amplifi.device.data.Param;
import com.branera.amplifi.line6logic.ModelPanelViewDef;
import com.branera.amplifi.line6logic.ParamImageListType;
import com.branera.amplifi.line6logic.ParamLayoutDefs;
import com.branera.amplifi.line6logic.ParamViewDef;
import com.branera.amplifi.line6logic.SliderType;
import com.branera.amplifi.line6logic.SlidersLogicLib;
import com.branera.amplifi.ui.editor.Switch;
import com.branera.amplifi.ui.editor.processor.ProcessorType;
import com.branera.amplifi.ui.editor.slider.logic.ModelParamLayouts;
import com.polidea.rangeseekbar.RangeSeekBar;

public class SliderRow extends FrameLayout {

	/**
	 * Compared with the parameter name in canAssignTweak, so FX_LOOP rows can take a tweak only
	 * for this parameter.
	 */
	private static final String MIX="Mix";

	/**
	 * Bound by the protected init and null before it; the public init reports failure when it
	 * stays null.
	 */
	ProductSpecificSlider slider;
	protected TextView valueTextView;
	private SingleSliderValue singleSliderValue;//holds info on what the selected slider controls
	/**
	 * Reset to false on every protected init and updated only by assignTweak.
	 */
	private boolean hasTweakAssigned;
	/**
	 * Stored by setSliderType and read by canAssignTweak to rule out the discrete slider types.
	 */
	private SliderType sliderType;
	private SliderRowValueChangeListener rowValueChangeListener;

	protected ImageView noteImage;
	/**
	 * Fourteen note images ordered from shortest to longest. setValueText indexes it directly for
	 * delay lists and from the end for mod lists.
	 */
	protected int[] note={R.drawable.note_32nd, R.drawable.note_sixteenth_triplet, R.drawable.note_sixteenth, R.drawable.note_sixteenth_dotted,
	/*								 */ R.drawable.note_eighth_triplet, 	 R.drawable.note_eighth, 	  R.drawable.note_eighth_dotted,
	/*								 */ R.drawable.note_quarter_triplet, 	 R.drawable.note_quarter, 	  R.drawable.note_quarter_dotted,
	/*								 */ R.drawable.note_half_triplet,  	 R.drawable.note_half, 	  R.drawable.note_half_dotted, 	R.drawable.note_whole};
	/**
	 * Four mic images indexed by the display value when the layout's image list is the cab-mic
	 * list.
	 */
	protected int[] mic={R.drawable.mic_57_straight, R.drawable.mic_57_angled, R.drawable.mic_421 ,R.drawable.mic_67 };


	public SliderRow(Context context) {
		super(context);
	}

	public SliderRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SliderRow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	///////////////////////////////////////////////LOOKS AFTER SLIDER UI AND SETTING OF VALUES //////////////////////////////////
	public void setLabel(String text){
		TextView label=(TextView)findViewById(R.id.tv_slider_label);
		label.setText(text);
	}

	/**
	 * Looks the slider up by view ID rather than using the field. Takes a parameter value,
	 * converts it to a control value, and uses that for both the slider position and the displayed
	 * value.
	 */
	public void setupUIWithValue(double paramVal){
		ProductSpecificSlider slider=(ProductSpecificSlider)findViewById(R.id.slider);

		double controlVal=ModelParamLayouts.ParamValueToControlValue((float)paramVal, slider.getParamLayoutDef());
		
		slider.setupUIWithValue(controlVal);

		setValueText((float) controlVal);

	}

	/**
	 * Uses only the first parameter view whose symbolic ID matches the parameter. Returns false if
	 * the value is null, if the model has no panel definition, if no view matches, or if that
	 * view's layout cannot be resolved.
	 */
	public boolean init(SingleSliderValue singleSliderValue){
		// A null value fails at once, before anything is stored.
		if (singleSliderValue!=null){
			this.singleSliderValue=singleSliderValue;
			ModelPanelViewDef modelPanelViewDef=SlidersLogicLib.GetModelPanelViewDefForModelID(singleSliderValue.getModelId());
			if (modelPanelViewDef!=null){
				// Only the first view whose symbolic ID matches is used. If that view's protected
				// init fails, the method returns false. If nothing matches, the protected init is
				// never called, and the slider check below turns that into false.
				for (int i=0;i<modelPanelViewDef.getParamViews().length;i++){
					if (modelPanelViewDef.getParamViews()[i].getSymbolicID().equals(singleSliderValue.getParam().symbolicID)){
						if (init(singleSliderValue.getParam(),modelPanelViewDef.getParamViews()[i],this.singleSliderValue.getProcessorType())){
							break;
						}
						else
							return false;
					}
				}
			}
			else
				return false;
		}
		else
			return false;

		if (slider==null)
			return false;

		// Must follow the null check, because setEnabled calls into the slider.
		setEnabled(true);
		Double valueAsDouble = singleSliderValue.getValueAsDouble();
		// With no numeric value, the slider keeps the position that its own init gave it.
		if(valueAsDouble != null){
		    setupUIWithValue(valueAsDouble);
        }

		return true;
	}

	/**
	 * Views are inflated and bound, and the tweak controls tinted, before the layout lookup. So
	 * even a false return leaves the tweak views usable.
	 */
	protected boolean init(Param param, ParamViewDef paramViewDef, ProcessorType processorType){

		inflate(getContext(),R.layout.slider_row,this);

		slider=(ProductSpecificSlider)findViewById(R.id.slider);
		valueTextView=(TextView)findViewById(R.id.tv_slider_value);
		noteImage=(ImageView)findViewById(R.id.noteImage);

		// The switch and seek bar are searched for inside the tweak group, so they must be
		// children of that group in the layout.
		tweakIconView=findViewById(R.id.tweakIcon);
		tweakGroupLinearLayout=(LinearLayout)findViewById(R.id.ll_tweak_group);
		tweakSwitch=(Switch)tweakGroupLinearLayout.findViewById(R.id.sw_tweak_mode);
		tweakSwitch.setThumbColor(processorType.getTweakColor());
		tweakRangeSeekBar=(RangeSeekBar)tweakGroupLinearLayout.findViewById(R.id.rsb_tweak);
		tweakRangeSeekBar.setColorTint(processorType.getTweakColor());
		hasTweakAssigned=false;

		final ParamLayoutDefs paramLayoutDef=SlidersLogicLib.GetParamIDLayoutDefFromParamLayoutType(paramViewDef.getLayoutID());
		if (paramLayoutDef==null){
			return false;
		}
		// Needs noteImage and valueTextView bound above, because setSliderType changes their
		// visibility.
		SliderType sliderType=paramLayoutDef.getParamUIControlType();
		setSliderType(sliderType);

		setLabel(param.name);

		// The slider is initialised before the listener is attached, so any value set during its
		// init does not reach rowValueChangeListener.
		slider.init(param,paramLayoutDef,processorType);
		slider.setValueChangeListener(new Slider.ValueChangeListener() {
			@Override
			public void onValueChanged(float v) {
				setValueText(v);
				if (rowValueChangeListener!=null){
					// Converts the control value back to a parameter value using the slider's
					// layout definition. The current SingleSliderValue then turns it into the
					// object passed to the listener.
					double paramVal=ModelParamLayouts.ControlValueToParamValue(v, slider.getParamLayoutDef());
					rowValueChangeListener.onValueChanged(getCurrentModeSliderValue().getProcessorNameId(), getCurrentModeSliderValue().getParam().symbolicID, getCurrentModeSliderValue().getValueInProperType(paramVal));
				}
			}
		});

		// Returning false leaves every touch event unconsumed, so the slider's own touch handling
		// still runs.
		slider.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v1, MotionEvent event) {
				return false;
			}
		});

		return true;
	}

	/**
	 * Returns the value given to the public init; the listener and the tweak methods go through
	 * this rather than the field.
	 */
	protected SingleSliderValue getCurrentModeSliderValue() {
		return singleSliderValue;
	}

	public void setSliderOnLongClickListener(OnLongClickListener onLongClickListener){
		if (slider!=null){
			slider.setOnLongClickListener(onLongClickListener);
		}
	}

	//  //////////////////////Methods that look after tweaking behaviour for the slider///////////////////////////////
	private View tweakIconView;
	private LinearLayout tweakGroupLinearLayout;
	private Switch tweakSwitch;
	private RangeSeekBar tweakRangeSeekBar;

	/**
	 * Returns true only when both the processor ID and the parameter's symbolic ID match. Any
	 * mismatch hides the tweak section and clears the flag. The public init must have run first,
	 * or the current value is null.
	 */
	public boolean assignTweak(String tweakProcessorNameId, String tweakParamSymbolicId){
		if (getCurrentModeSliderValue().getProcessorNameId().equals(tweakProcessorNameId)){
			if (slider.getParam().symbolicID.equals(tweakParamSymbolicId)){
				showTweakIcon();
				hasTweakAssigned=true;
			}
			else {
				hideTweakIcon();
				hasTweakAssigned=false;
			}
		}
		else{
			hideTweakIcon();
			hasTweakAssigned=false;
		}
		return hasTweakAssigned;
	}

	protected void showTweakIcon(){
		tweakIconView.setVisibility(VISIBLE);
		tweakGroupLinearLayout.setVisibility(VISIBLE);
	}

	/**
	 * The icon becomes INVISIBLE and keeps its space, while the tweak group becomes GONE and
	 * collapses.
	 */
	protected void hideTweakIcon(){
		tweakIconView.setVisibility(INVISIBLE);
		tweakGroupLinearLayout.setVisibility(GONE);
	}


	/**
	 * For image sliders, the display value is used as an array index. With 14 notes, a mod index
	 * of 0 shows note[13], the whole note, while a delay index of 0 shows note[0], the 32nd note.
	 * Image list types not handled here leave the image unchanged.
	 */
	protected void setValueText(double val){

		final ParamLayoutDefs paramLayoutDef=slider.getParamLayoutDef();
		if (paramLayoutDef.getParamUIControlType()==SliderType.kDiscreteType_SliderWithImageValue){

            //index into the mic or note image list
            int index  = (int) ModelParamLayouts.ControlValueToDisplayValue((float) val, paramLayoutDef);

            if (paramLayoutDef.getParamUISecImageListType()==ParamImageListType.kParamImageListType_CabMic)
                noteImage.setImageResource(mic[index]);
            else if (paramLayoutDef.getParamUISecImageListType()==ParamImageListType.kParamImageListType_Note_Mod)
                noteImage.setImageResource(note[note.length-index-1]);
            else if (paramLayoutDef.getParamUISecImageListType()==ParamImageListType.kParamImageListType_Note_Delay)
                noteImage.setImageResource(note[index]);

        }
		else
			valueTextView.setText(ModelParamLayouts.ControlValueToDisplayString((float)val, paramLayoutDef));

	}

	/**
	 * Only swaps which of the note image and the value text is visible. A type not listed in the
	 * switch leaves both as they were.
	 */
	protected void setSliderType(SliderType sliderType){
        this.sliderType = sliderType;

		switch (sliderType) {
			case kContinuousType_Slider:
				noteImage.setVisibility(INVISIBLE);
				valueTextView.setVisibility(VISIBLE);
				break;
			case kContinuousType_SliderWithSwitch:
                noteImage.setVisibility(INVISIBLE);
                valueTextView.setVisibility(VISIBLE);
				break;
			case kContinuousType_TapTempo:
                noteImage.setVisibility(INVISIBLE);
                valueTextView.setVisibility(VISIBLE);
				break;
			case kDiscreteType_Slider:
				noteImage.setVisibility(INVISIBLE);
				valueTextView.setVisibility(VISIBLE);
				break;
			case kDiscreteType_SliderWithImageValue:
				noteImage.setVisibility(VISIBLE);
				valueTextView.setVisibility(INVISIBLE);
				break;
		}
	}

	///////////////////Getters and setters/////////////////////////////////////////
	public void setRowValueChangeListener(SliderRowValueChangeListener rowValueChangeListener) {
		this.rowValueChangeListener = rowValueChangeListener;
	}

	public ProductSpecificSlider getSlider() {
		return slider;
	}

	public boolean hasTweakAssigned() {
		return hasTweakAssigned;
	}

	/**
	 * Discrete slider types never qualify. Because && binds tighter than ||, the Mix name check
	 * applies to FX_LOOP alone. For example, an FX_LOOP "Mix" slider gives true, an FX_LOOP slider
	 * with any other name gives false, and AMP or EQ sliders always give false.
	 */
	public boolean canAssignTweak(){
		ProcessorType processorType = getCurrentModeSliderValue().getProcessorType();

		return !(sliderType == SliderType.kDiscreteType_Slider ||
				sliderType == SliderType.kDiscreteType_SliderWithImageValue) &&

                (processorType == ProcessorType.STOMP	||
                processorType==ProcessorType.STOMP_HD						||
                processorType==ProcessorType.MOD								||
                processorType==ProcessorType.DELAY						||
                processorType==ProcessorType.DELAY_HD						||
                processorType==ProcessorType.REVERB      					||
                processorType==ProcessorType.REVERB_HD					    ||
                processorType==ProcessorType.WAH        					||
                processorType==ProcessorType.COMPRESSOR					    ||
                processorType==ProcessorType.SYNTH							||
                processorType==ProcessorType.SYNTH_HD						||
				processorType==ProcessorType.FX_LOOP && slider.getParam().name.equals(MIX));

	}

	public interface SliderRowValueChangeListener{
		void onValueChanged(String processorNameID, String paramSymbolicID, Object value);
	}

	/**
	 * The row is invalidated even when the value is null and nothing else changes.
	 */
	public void updateUIWithValue(Double value) {
		if (value != null) {
			setupUIWithValue(value);
		}
		invalidate();
	}

	/**
	 * Stores the new value first, then redraws from its double form. If that form is null, the
	 * slider stays where it was.
	 */
	public void updateSliderValue(String paramId, Object value) {
		singleSliderValue.setValue(value);
		updateUIWithValue(singleSliderValue.getValueAsDouble());
	}

	public void setOnTweakRangeSeekBarListener(RangeSeekBar.OnRangeSeekBarChangeListener onRangeSeekBarChangeListener){
		if (tweakRangeSeekBar!=null){
			tweakRangeSeekBar.setOnRangeSeekBarChangeListener(onRangeSeekBarChangeListener);
		}
	}

	/**
	 * Null-checked because tweakSwitch is bound only by the protected init.
	 */
	public void setOnPedal2AssignSwitched(CompoundButton.OnCheckedChangeListener onCheckedChangeListener){
		if (tweakSwitch!=null){
			tweakSwitch.setOnCheckedChangeListener(onCheckedChangeListener);
		}
	}

	/**
	 * Both values are fractions of the seek bar's maximum, truncated by the int cast. With a
	 * maximum of 100, 0.25 and 0.8 give levels 25 and 80, and 0.999 gives 99.
	 */
	public void setTweakMinMaxValues(float tweakMinValue, float tweakMaxValue){
		if (tweakRangeSeekBar!=null){
			tweakRangeSeekBar.setMinLevel((int)(tweakRangeSeekBar.getMax()*tweakMinValue));
			tweakRangeSeekBar.setMaxLevel((int)(tweakRangeSeekBar.getMax()*tweakMaxValue));
		}
	}

	public void setPedal2Assign(boolean pedal2Assign){
		if (tweakSwitch!=null){
			tweakSwitch.setChecked(pedal2Assign);
		}
	}

	@Override
	/**
	 * To correctly grey out the row we have to deactivate the slider and fade it
	 * Cant just set BG transparent because the slider has a bg
	 */
	public void setEnabled(boolean b){
		// The slider must already be bound, so calling this before the protected init throws. Half
		// alpha fades the whole row, including the slider.
		super.setEnabled(b);
		slider.setEnabled(b);
		setAlpha(b?1f:0.5f);
		invalidate();
	}

}
