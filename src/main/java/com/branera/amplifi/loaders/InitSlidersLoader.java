/*
 * Builds the initial slider state for one processor, named by the id given at construction, from
 * the injected EditorBuffer on a background thread. getBasicSlidersParams walks the panel layout
 * defined for the processor's model and pairs each layout entry with the model parameter of the
 * same symbolic id. It reads that parameter's current value from the buffer, then adds tempo,
 * tweak, pedal and foot switch state. The result is cached in a protected field shared with
 * subclasses; onStartLoading returns the cache when present and onReset clears it.
 */
package com.branera.amplifi.loaders;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.inject.Inject;
import com.branera.amplifi.device.EditorBuffer;
import com.branera.amplifi.device.data.Param;
import com.branera.amplifi.helpers.Utils;
import com.branera.amplifi.line6logic.ModelPanelViewDef;
import com.branera.amplifi.line6logic.ParamLayoutID;
import com.branera.amplifi.line6logic.SlidersLogicLib;
import com.branera.amplifi.ui.editor.FootSwitchView;
import com.branera.amplifi.ui.editor.processor.ProcessorModel;
import com.branera.amplifi.ui.editor.processor.ProcessorType;
import com.branera.amplifi.ui.editor.processor.ProcessorViewDescription;
import com.branera.amplifi.ui.editor.slider.GroupSliderValue;
import com.branera.amplifi.ui.editor.slider.SingleSliderValue;
import com.branera.amplifi.ui.editor.slider.SliderValue;

import java.util.ArrayList;
import java.util.List;

import roboguice.content.RoboAsyncTaskLoader;

public class InitSlidersLoader extends RoboAsyncTaskLoader<InitSlidersLoader.InitSlidersLoaderResult> {

	public static final String TAG = InitSlidersLoader.class.getSimpleName();

	public static int ID = 24;

	@Inject
	protected EditorBuffer editorBuffer;
	private final String processorNameId;
	private final ProcessorViewDescription currentProcessorViewsDefinition;
	/**
	 * Assigned only in loadInBackground, not by getBasicSlidersParams, so an override that calls
	 * getBasicSlidersParams directly must assign it itself for the cache to work.
	 */
	protected InitSlidersLoaderResult initSlidersLoaderResult;

	public InitSlidersLoader(Context context, String processorNameId, ProcessorViewDescription currentProcessorViewsDefinition) {
		super(context);
		this.processorNameId = processorNameId;
		this.currentProcessorViewsDefinition = currentProcessorViewsDefinition;
	}

	@Override
	public InitSlidersLoaderResult loadInBackground() {
		Log.d(TAG, "Loading sliders loader - loadInBackground()");

		initSlidersLoaderResult = getBasicSlidersParams();

		return initSlidersLoaderResult;
	}

	/**
	 * Builds a fresh result on each call without touching the cached field, because the local of
	 * the same name near the end shadows it. Sliders come out in the order of the layout's param
	 * views, not in the model's param order.
	 */
	protected InitSlidersLoaderResult getBasicSlidersParams() {
		// go through all parameters in our model and initialize them
		// based on values from our buffer
		final List<SliderValue> currentSliders = new ArrayList<SliderValue>();
		final ProcessorModel processorModel = editorBuffer.getProcessorModel(processorNameId);
		if (processorModel == null) {
			Crashlytics.log("Processor model is null for processorNameId=" + processorNameId);
			// A missing model stops the load with an exception after logging the name id to
			// Crashlytics, since everything below needs its params, type and id.
			throw new IllegalArgumentException("Processor model shouldn't be null for: " + processorNameId);
		}

		// get Boolean representing if current processor is initially enabled
		final boolean processorInitiallyEnabled = editorBuffer.isProcessorEnabled(processorNameId);

		// make a copy of processor model's params
		final List<Param> sliderParams = new ArrayList<Param>(processorModel.getParams());
		// get processor model type (Amp, Boost, ChorusFlanger...)
		final ProcessorType processorModelType = processorModel.getType();

		ModelPanelViewDef modelPanelViewDef = SlidersLogicLib.GetModelPanelViewDefForModelID(processorModel.getId());
		// Without param views the slider list stays empty, but the tempo, tweak, pedal and foot
		// switch state below is still filled in.
		if (modelPanelViewDef.getParamViews() != null) {
			for (int i = 0; i < modelPanelViewDef.getParamViews().length; i++) {
				String modelViewDefParamSymbolicID = modelPanelViewDef.getParamViews()[i].getSymbolicID();
				// check if this slider shows tempo sync
				if (modelViewDefParamSymbolicID.equals("@temposync") &&
						(modelPanelViewDef.getParamViews()[i].getLayoutID().equals(ParamLayoutID.kID_LAYOUT_SWITCH_DELAY_TIME_MODE)
								|| modelPanelViewDef.getParamViews()[i].getLayoutID().equals(ParamLayoutID.kID_LAYOUT_SWITCH_MOD_SPEED_MODE))
						) {
					// A tempo-sync entry with a delay-time or mod-speed switch layout becomes one
					// GroupSliderValue whose switch state is the buffer's tempo-sync flag, or
					// false when the buffer has none. Buffer reads here use the view description's
					// processor name id, while the model came from the constructor's
					// processorNameId.
					Boolean tempoSyncParamValue = editorBuffer.getProcessorTempoSyncParamValue(currentProcessorViewsDefinition.getProcessorNameId());
					if (tempoSyncParamValue == null) {
						tempoSyncParamValue = false;
					}

					GroupSliderValue gsv = new GroupSliderValue(tempoSyncParamValue);
					for (int j = 0; j < 2; j++) {
						// The two layout entries after the tempo-sync entry are consumed here as
						// group slots 0 and 1, and the outer loop's own increment then moves past
						// them. For example, a tempo-sync entry at index 3 fills its slots from
						// indices 4 and 5, and the outer loop resumes at 6. The layout must
						// therefore have at least two entries after a tempo-sync entry.
						i++;   // using i from the enclosing scope (!!!) and moving to next paramID
						modelViewDefParamSymbolicID = modelPanelViewDef.getParamViews()[i].getSymbolicID();
						for (Param param : sliderParams) {
							if (param.symbolicID.equals(modelViewDefParamSymbolicID)) {
								// get current param value
								Object value = editorBuffer.getProcessorParamValue(currentProcessorViewsDefinition.getProcessorNameId(), param.symbolicID);
								if (value instanceof Boolean) {
									// Boolean values are stored as longs, true as 1 and false as
									// 0, so the slider always receives a number for switch-type
									// params.
									value = ((Boolean) value) ? 1l : 0l;
								}
								if (value == null) {
									Crashlytics.log("SlidersFragment value is null for symbolicId: "
											+ param.symbolicID + ". ProcessorModelType: " + processorModelType.toString());
									// A missing buffer value is logged and replaced by the param's
									// default, so the slot can still be built.
									value = Utils.getDefaultVal(param);
								}
								gsv.setGroupSliderValues(j, new SingleSliderValue(value, currentProcessorViewsDefinition, processorModel.getId(), param, processorModelType));
								// everything done, we found param with same symbolic id
								break;
							}
						}
					}
					currentSliders.add(gsv);
				} else {
					// it's not a double param -> handle it as a normal param
					for (Param param : sliderParams) {
						// Only the first param with a matching symbolic id is used, because of the
						// break; a layout entry matching none of the model's params produces no
						// slider, so the list can be shorter than the layout.
						if (param.symbolicID.equals(modelViewDefParamSymbolicID)) {
							// get current param value
							Object value = editorBuffer.getProcessorParamValue(currentProcessorViewsDefinition.getProcessorNameId(), param.symbolicID);
							if (value instanceof Boolean) {
								value = ((Boolean) value) ? 1l : 0l;
							}
							if (value == null) {
								Crashlytics.log("SlidersFragment value is null for symbolicId: "
										+ param.symbolicID + ". ProcessorModelType: " + processorModelType.toString());
								value = Utils.getDefaultVal(param);
							}
							SingleSliderValue ssv = new SingleSliderValue(value, currentProcessorViewsDefinition,
									processorModel.getId(), param, processorModelType);
							currentSliders.add(ssv);

							// everything done, we found param with same symbolic id
							break;
						}
					}
				}
			}
		}

		// get current tempo
		final float initialTempo = editorBuffer.getTempo();

		// get current tweak group
		String currentTweakGroup = editorBuffer.getTweakGroup();
		// get current tweak param
		final String currentTweakParam = editorBuffer.getTweakParam();
		// get tweak min/max values
		Float tweakMinValue = editorBuffer.getTweakMinValue();
		// The tweak range falls back to 0.0 through 1.0 when the buffer has no min or max.
		if (tweakMinValue == null) {
			tweakMinValue = 0.0f;
		}
		Float tweakMaxValue = editorBuffer.getTweakMaxValue();
		if (tweakMaxValue == null) {
			tweakMaxValue = 1.0f;
		}

		// An unknown pedal 2 assignment is treated as false.
		Boolean pedal2assign = editorBuffer.getPedal2Assign();
		if (pedal2assign == null) {
			pedal2assign = false;
		}

		// One group string per foot switch slot, in values() order, so index k belongs to the k-th
		// slot; unlike EditorLoader's map, duplicate and null groups are all kept.
		List<String> result = new ArrayList<String>();
		FootSwitchView.FootSwitchSlots[] slots = FootSwitchView.FootSwitchSlots.values();
		for (FootSwitchView.FootSwitchSlots slot : slots) {
			result.add(editorBuffer.getFootSwitchGroup(slot.getSymbolicID()));
		}

		// create loader result
		InitSlidersLoaderResult initSlidersLoaderResult = new InitSlidersLoaderResult(processorModel, processorModelType);
		// set current sliders params
		initSlidersLoaderResult.setCurrentSliders(currentSliders);
		// set if is processor initially enabled
		initSlidersLoaderResult.setProcessorInitialyEnabled(processorInitiallyEnabled);
		// set current tweak group
		initSlidersLoaderResult.setCurrentTweakGroup(currentTweakGroup);
		// set current tweak param
		initSlidersLoaderResult.setCurrentTweakParam(currentTweakParam);
		// set tweak min value
		initSlidersLoaderResult.setTweakMinValue(tweakMinValue);
		// set tweak max value
		initSlidersLoaderResult.setTweakMaxValue(tweakMaxValue);
		// set initial tempo value
		initSlidersLoaderResult.setInitialTempo(initialTempo);
		// set initial pedal2Assign
		initSlidersLoaderResult.setPedal2assign(pedal2assign);
		// set foot switches
		initSlidersLoaderResult.setFootSwitchesProcessorNameIds(result);

		return initSlidersLoaderResult;
	}

	@Override
	protected void onStartLoading() {
		// A cached result is delivered without reading the buffer; otherwise forceLoad runs
		// loadInBackground.
		if (initSlidersLoaderResult != null) {
			deliverResult(initSlidersLoaderResult);
		} else {
			forceLoad();
		}
	}

	/**
	 * Handles clean up on the stored data. If you are managing a data source,
	 * such as a cursor, this is where it should be closed
	 */
	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		// Clearing the cache forces the next start to rebuild from the buffer.
		initSlidersLoaderResult = null;
	}

	/**
	 * The processor model and its type are fixed at construction, and every other value is set
	 * through setters. The two ControlledByVariax flags stay false unless VariaxInitSlidersLoader
	 * sets them.
	 */
	public static class InitSlidersLoaderResult {
		protected ProcessorModel processorModel;
		protected List<SliderValue> currentSliders;
		protected ProcessorType processorModelType;
		protected boolean processorInitialyEnabled;
		protected boolean pedal2Assign;
		protected float initialTempo;
		protected String currentTweakGroup;
		protected String currentTweakParam;
		/**
		 * Boxed Floats, but getBasicSlidersParams replaces a null min or max with a default, so
		 * results from that path never hold null here.
		 */
		protected Float tweakMinValue;
		protected Float tweakMaxValue;
		private boolean modelControlledByVariax;
		private boolean tuningControlledByVariax;
		/**
		 * Indexed by foot switch slot order, as built in getBasicSlidersParams.
		 */
		private List<String> footSwitchesProcessorNameIds;

		public InitSlidersLoaderResult(ProcessorModel processorModel, ProcessorType processorModelType) {
			this.processorModel = processorModel;
			this.processorModelType = processorModelType;
		}

		public ProcessorModel getProcessorModel() {
			return processorModel;
		}

		public List<SliderValue> getCurrentSliders() {
			return currentSliders;
		}

		public float getInitialTempo() {
			return initialTempo;
		}

		public String getCurrentTweakGroup() {
			return currentTweakGroup;
		}

		public String getCurrentTweakParam() {
			return currentTweakParam;
		}

		public Float getTweakMinValue() {
			return tweakMinValue;
		}

		public Float getTweakMaxValue() {
			return tweakMaxValue;
		}

		public ProcessorType getProcessorModelType() {
			return processorModelType;
		}

		public boolean isProcessorInitialyEnabled() {
			return processorInitialyEnabled;
		}

		public boolean isPedal2Assign() {
			return pedal2Assign;
		}

		public List<String> getFootSwitchesProcessorNameIds() {
			return footSwitchesProcessorNameIds;
		}

		public void setCurrentSliders(List<SliderValue> currentSliders) {
			this.currentSliders = currentSliders;
		}

		public void setCurrentTweakGroup(String currentTweakGroup) {
			this.currentTweakGroup = currentTweakGroup;
		}

		public void setCurrentTweakParam(String currentTweakParam) {
			this.currentTweakParam = currentTweakParam;
		}

		public void setProcessorInitialyEnabled(boolean processorInitialyEnabled) {
			this.processorInitialyEnabled = processorInitialyEnabled;
		}

		public void setInitialTempo(float initialTempo) {
			this.initialTempo = initialTempo;
		}

		public void setTweakMinValue(Float tweakMinValue) {
			this.tweakMinValue = tweakMinValue;
		}

		public void setTweakMaxValue(Float tweakMaxValue) {
			this.tweakMaxValue = tweakMaxValue;
		}

		public void setPedal2assign(boolean pedal2assign) {
			pedal2Assign = pedal2assign;
		}

		public void setFootSwitchesProcessorNameIds(List<String> footSwitchesProcessorNameIds) {
			this.footSwitchesProcessorNameIds = footSwitchesProcessorNameIds;
		}

		public boolean isModelControlledByVariax() {
			return modelControlledByVariax;
		}

		public void setModelControlledByVariax(boolean modelControlledByVariax) {
			this.modelControlledByVariax = modelControlledByVariax;
		}

		public boolean isTuningControlledByVariax() {
			return tuningControlledByVariax;
		}

		public void setTuningControlledByVariax(boolean tuningControlledByVariax) {
			this.tuningControlledByVariax = tuningControlledByVariax;
		}
	}
}
