/*
 * Builds the slider editor for a Variax processor. initLoader starts a VariaxInitSlidersLoader,
 * and its result fills the header, stores the two "controlled by" flags and calls generateSliders.
 * generateSliders puts two global toggle rows above the per-parameter sliders and places a TUNING
 * separator before the first string tuning slider. Once the rows exist, setVariaxProperties labels
 * the connected guitar and enables or disables groups of sliders by its product id. It runs once
 * when loading finishes, using the editor buffer's status, and again on each VariaxChangeEvent.
 * The toggle rows write their changes back to editorBuffer.
 */
package com.branera.amplifi.ui.editor.slider;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.LinearLayout;

import com.branera.amplifi.device.FxReorderedEvent;
import com.branera.amplifi.device.VariaxChangeEvent;
import com.branera.amplifi.line6logic.ParamLayoutID;
import com.branera.amplifi.loaders.InitSlidersLoader;
import com.branera.amplifi.loaders.VariaxInitSlidersLoader;
import com.branera.amplifi.ui.editor.EditorFragment;
import com.branera.amplifi.ui.editor.events.PresetParameterChangeEvent;
import com.branera.amplifi.ui.editor.processor.ProcessorType;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.List;

public class VariaxSlidersFragment extends SlidersFragment {

    /**
     * Label keys passed to GlobalSliderParamHelper for the two toggle rows, plus the heading shown
     * on the separator above the string tuning sliders.
     */
    private static final String MODEL_CONTROLLED_BY = "Model Controlled By";
    private static final String TUNING_CONTROLLED_BY = "Tuning Controlled By";
    private static final String TUNING = "TUNING";

    // Variax product ids as reported by the connected guitar
    static final long L6MIDI_PRODID_VARIAX_300_600 = 458756;
    /**
     * Each id is compared with == in setVariaxProperties, so an id not listed here gets an empty
     * label and every slider group disabled.
     */
    static final long L6MIDI_PRODID_VARIAX_500_700 = 458752;
    static final long L6MIDI_PRODID_VARIAX_ACOUSTIC = 458753;
    static final long L6MIDI_PRODID_VARIAX_BASS = 458754;
    static final long L6MIDI_PRODID_VARIAX_BASS_705 = 458758;
    static final long L6MIDI_PRODID_VARIAX_TYLER = 458757;

    private GlobalSliderRow modelSliderRow;
    private GlobalSliderRow tuningSliderRow;
    /**
     * Copied from the loader result in onLoadFinished before generateSliders reads them, and
     * turned into slider positions: true gives 1.0, false gives 0.0.
     */
    private boolean modelControlledByVariax;
    private boolean tuningControlledByVariax;

    /**
     * The name is kept in the fragment arguments so onCreateLoader can read it back under the same
     * "processorNameId" key.
     */
    public static VariaxSlidersFragment newInstance(String processorNameId) {
        Bundle args = new Bundle();
        args.putString("processorNameId", processorNameId);
        VariaxSlidersFragment slidersFragment = new VariaxSlidersFragment();
        slidersFragment.setArguments(args);

        return slidersFragment;
    }

    @Override
    protected void initLoader() {
        // LoaderManager.initLoader reuses a running loader with the same ID instead of starting a
        // second load.
        if (!isDeadFragment) {
            getLoaderManager().initLoader(InitSlidersLoader.ID, null, initVariaxSlidersLoaderResultLoaderCallbacks);
        }
    }

    @Override
    protected void generateSliders(LinearLayout parentLayout, List<SliderValue> sliderValues) {
        // A new map is made on each call, so rows from an earlier generation are not carried into
        // setVariaxProperties.
        sliderRowViewsHashMap = new HashMap<>();
        SliderRow sliderView;

        modelSliderRow = new GlobalSliderRow(getActivity());
        GlobalSliderParamHelper modelSliderParam = new GlobalSliderParamHelper(MODEL_CONTROLLED_BY, ParamLayoutID.kID_LAYOUT_DISCRETESLIDER_VARIAX_SETTING, "VariaxSettings");
        modelSliderRow.init(modelSliderParam.getParam(), modelSliderParam.getParamViewDef(), ProcessorType.VARIAX);
        // Flipping the toggle pushes the new boolean straight into editorBuffer, and the cached
        // field is not updated.
        modelSliderRow.setGlobalSliderValueChangedListener(new GlobalSliderRow.GlobalSliderValueChangedListener() {
            @Override
            public void onValueChanged(boolean value) {
                editorBuffer.setModelControlledByVariax(value);
            }
        });
        // Shows the state the loader reported, so the toggle starts in the position held by the
        // device data.
        modelSliderRow.getSlider().setValue(modelControlledByVariax ? 1.0 : 0.0);
        parentLayout.addView(modelSliderRow);

        tuningSliderRow = new GlobalSliderRow(getActivity());
        GlobalSliderParamHelper tuningSliderParam = new GlobalSliderParamHelper(TUNING_CONTROLLED_BY, ParamLayoutID.kID_LAYOUT_DISCRETESLIDER_VARIAX_TUNING_MODE, "VariaxTuningMode");
        tuningSliderRow.init(tuningSliderParam.getParam(), tuningSliderParam.getParamViewDef(), ProcessorType.VARIAX);
        tuningSliderRow.setGlobalSliderValueChangedListener(new GlobalSliderRow.GlobalSliderValueChangedListener() {
            @Override
            public void onValueChanged(boolean value) {
                editorBuffer.setTuningControlledByVariax(value);
            }
        });
        tuningSliderRow.getSlider().setValue(tuningControlledByVariax ? 1.0 : 0.0);
        parentLayout.addView(tuningSliderRow);

        // Rows are added in the order of sliderValues, so that order decides the on-screen order.
        for (int i = 0; i < sliderValues.size(); i++) {
            sliderView = createSliderView(sliderValues.get(i), parentLayout);

            // The separator is added before the row whose parameter is @string1tuning, so the
            // TUNING heading sits directly above the string tuning group.
            if(sliderView.getCurrentModeSliderValue().getParam().symbolicID.equals("@string1tuning")) {
                SeparatorView separatorView = new SeparatorView(getActivity());
                separatorView.setLabel(TUNING);
                parentLayout.addView(separatorView);
            }

            parentLayout.addView(sliderView);
        }
    }

    @Override
    @Subscribe
    public void onPresetParamChanged(PresetParameterChangeEvent presetParameterChangeEvent) {
        super.onPresetParamChanged(presetParameterChangeEvent);
    }

    @Override
    @Subscribe
    public void onFxReorderedEvent(FxReorderedEvent fxReorderedEvent) {
        super.onFxReorderedEvent(fxReorderedEvent);
    }

    /**
     * The connection status value is treated as a product id by setVariaxProperties.
     */
    @Subscribe
    public void onVariaxChangeEvent(VariaxChangeEvent variaxChangeEvent) {
        setVariaxProperties((variaxChangeEvent.getVariaxConnectionStatus()));
    }

    /**
     * Works in two passes over the same id: first the display name, then four enable flags applied
     * to the matching rows. For example, 458757 (Tyler) gives "Variax HD" and enables all four
     * groups. 458753 (Acoustic) enables only the tone knob. An unknown id gives an empty label and
     * disables all four groups.
     */
    void setVariaxProperties(long variaxMidiId) {
        String modelNameLabel="";
        if (variaxMidiId == L6MIDI_PRODID_VARIAX_300_600)	{
            modelNameLabel = "Variax 300/600";
        }
        else if (variaxMidiId == L6MIDI_PRODID_VARIAX_500_700)	{
            modelNameLabel = "Variax 500/700";
        } else if (variaxMidiId == L6MIDI_PRODID_VARIAX_TYLER)	{
            modelNameLabel = "Variax HD";
        } else if (variaxMidiId == L6MIDI_PRODID_VARIAX_ACOUSTIC)	{
            modelNameLabel = "Variax Acoustic 700";
        } else if (variaxMidiId == L6MIDI_PRODID_VARIAX_BASS)	{
            modelNameLabel = "Variax Bass 700";
        } else if (variaxMidiId == L6MIDI_PRODID_VARIAX_BASS_705)	{
            modelNameLabel = "Variax Bass 705";
        }

        // Setting an empty label also clears any model name shown for a guitar connected earlier.
        processorModelTextView.setText(modelNameLabel);

        // All groups start disabled, and only a recognized id turns any of them on.
        boolean enableBanks = false;
        boolean enableMagModel = false;
        boolean enableTuning = false;
        boolean enableToneKnob = false;

        // See which modes to enable
        if (variaxMidiId == L6MIDI_PRODID_VARIAX_300_600)	{
            enableBanks = true;
            enableMagModel= false;
            enableTuning= false;
            enableToneKnob = true;
        }
        else if (variaxMidiId == L6MIDI_PRODID_VARIAX_500_700)	{
            enableBanks= true;
            enableMagModel= false;
            enableTuning= false;
            enableToneKnob = true;
        }
        else if (variaxMidiId == L6MIDI_PRODID_VARIAX_TYLER)	{
            enableBanks = true;
            enableMagModel= true;
            enableTuning= true;
            enableToneKnob = true;
        }
        else if (variaxMidiId == L6MIDI_PRODID_VARIAX_ACOUSTIC)	{
            enableToneKnob = true;
        } else if (variaxMidiId == L6MIDI_PRODID_VARIAX_BASS)	{
            enableToneKnob = true;
        } else if (variaxMidiId == L6MIDI_PRODID_VARIAX_BASS_705)	{
            enableToneKnob = true;
        }

        // Rows whose parameter matches none of the four groups keep their current enabled state.
        for (SliderRow sliderView : sliderRowViewsHashMap.values()) {
            String paramID =  sliderView.getCurrentModeSliderValue().getParam().symbolicID;

            //  Divide the sliders up into groups
            if (paramID.equals("@string1tuning") || paramID.equals("@string2tuning") || paramID.equals("@string3tuning") || paramID.equals("@string4tuning") || paramID.equals("@string5tuning") || paramID.equals("@string6tuning") )	{
                // All six string tuning sliders share one flag, which only the Tyler id sets.
                sliderView.setEnabled(enableTuning);
            } else if (paramID.equals("@variaxmodel"))	{
                sliderView.setEnabled(enableBanks);
            } else if (paramID.equals("@modelmagmode"))	{
                sliderView.setEnabled(enableMagModel);
            } else if (paramID.equals("@toneknob"))	{
                sliderView.setEnabled(enableToneKnob);
            }
        }
    }

    /**
     * Runs the Variax-specific load and builds the UI from its result on the main thread.
     */
    private LoaderManager.LoaderCallbacks<InitSlidersLoader.InitSlidersLoaderResult> initVariaxSlidersLoaderResultLoaderCallbacks = new LoaderManager.LoaderCallbacks<InitSlidersLoader.InitSlidersLoaderResult>() {
        @Override
        public Loader<InitSlidersLoader.InitSlidersLoaderResult> onCreateLoader(int id, Bundle args) {
            String processorNameId = getArguments().getString("processorNameId");
            // The parent must be an EditorFragment, or the cast throws a ClassCastException. The
            // view definition is stored on the fragment for later use.
            currentProcessorViewsDefinition = ((EditorFragment) getParentFragment()).getProcessorViewDefinition(processorNameId);
            // The spinner stays visible until onLoadFinished hides it after the sliders are built.
            progressView.setVisibility(View.VISIBLE);
            return new VariaxInitSlidersLoader(getActivity(), processorNameId, currentProcessorViewsDefinition);
        }

        @Override
        public void onLoadFinished(Loader<InitSlidersLoader.InitSlidersLoaderResult> loader, InitSlidersLoader.InitSlidersLoaderResult initSlidersLoaderResult) {
            // A result that arrives after the fragment has been detached is dropped without
            // touching any views.
            if (isAdded()) {
                int loaderID = loader.getId();
                // The loader is destroyed so a later initLoader call starts a fresh load instead
                // of handing back this cached result.
                getLoaderManager().destroyLoader(loaderID);

                processorModel = initSlidersLoaderResult.getProcessorModel();
                ProcessorType processorModelType = initSlidersLoaderResult.getProcessorModelType();

                List<SliderValue> currentSliders = initSlidersLoaderResult.getCurrentSliders();
                modelControlledByVariax = initSlidersLoaderResult.isModelControlledByVariax();
                tuningControlledByVariax = initSlidersLoaderResult.isTuningControlledByVariax();
                iconImageView.setImageResource(processorModelType.getFlowViewDrawableId());
                processorTypeTextView.setText(processorModelType.getLabel());
                processorTypeTextView.setTextColor(processorModelType.getColor());

                // Variax has no footswitch or on/off control, so both are hidden.
                footSwitchLinearLayout.setVisibility(View.GONE);
                onOffButton.setVisibility(View.GONE);

                generateSliders(slidersContainerLinearLayout, currentSliders);
                slidersCreated = true;
                progressView.setVisibility(View.GONE);

                // The call comes after generateSliders because it needs the rows it enables and
                // disables.
                setVariaxProperties(editorBuffer.getVariaxConnectionStatus());
            }
        }

        // Nothing is held from the result, so there is nothing to release here.
        @Override
        public void onLoaderReset(Loader<InitSlidersLoader.InitSlidersLoaderResult> loader) {
        }
    };

}
