/*
 * Builds and drives the extra output sliders shown only when the connected device is a
 * FIREHAWK_1500: stereo width, crossover, EQ bypass, guitar-only, and a three-band global EQ with
 * low and high cut. onCreateView binds each slider row to a parameter layout and to a listener.
 * The listener sends each move to the editor buffer asynchronously and records the value in a
 * static cache. fetchProductSpecificValues fills that cache from the editor buffer once per
 * connection, and updateProductSpecificSliders paints defaults first and then the cached values. A
 * disconnect event empties the cache and re-arms the fetch; because the cache and the fetch flag
 * are static, both outlive any single fragment instance.
 */
package com.branera.amplifi.ui.volume;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.branera.amplifi.R;
import com.branera.amplifi.device.events.DeviceStateChangeEvent;
import com.branera.amplifi.device.models.ConnectedLine6Device;
import com.branera.amplifi.line6logic.ParamLayoutID;
import com.branera.amplifi.ui.editor.events.VolumeChangeEvent;
import com.branera.amplifi.ui.editor.processor.ProcessorType;
import com.branera.amplifi.ui.editor.slider.GlobalSliderParamHelper;
import com.branera.amplifi.ui.editor.slider.VolumeSliderRow;
import com.squareup.otto.Subscribe;

/**
 * A Fragment which provides the product specific sliders
 */
public class ProductSpecificVolumeFragment extends VolumeFragment
{
    /**
     * The one model whose sliders this class builds and shows. Every slider check compares against
     * it, while setCorrectAmplifiGraphic also handles FIREHAWK_FX, but only for the top image.
     */
    private final ConnectedLine6Device.Model supportedDevice = ConnectedLine6Device.Model.FIREHAWK_1500;
    /**
     * Static gate for fetchProductSpecificValues. It stays true until a fetch runs and is set back
     * to true by clearGlobalEQValues on disconnect, so the editor buffer is read at most once per
     * connection, shared across all instances of this fragment.
     */
    private static boolean shouldFetchGlobalEQ = true;

    /**
     * Each slider row below is paired with a static Float holding its last known value. Null means
     * nothing is known yet, so updateProductSpecificSliders keeps that row's default. The row
     * fields stay null unless onCreateView saw the supported model.
     */
    private VolumeSliderRow widthSlider;
    /**
     * Written by the slider's listener and by fetchProductSpecificValues, and read in
     * updateProductSpecificSliders. Because it is static, the value survives the fragment being
     * destroyed and recreated.
     */
    private static Float widthSliderValue;

	private VolumeSliderRow crossOverSlider;
	private static Float crossOverSliderValue;

	private VolumeSliderRow bypassEQSlider;
	private static Float bypassEQValue;

	private VolumeSliderRow guitarOnlyEQSlider;
	private static Float guitarOnlySliderValue;

	private VolumeSliderRow lowCutSlider;
	private static Float lowCutSliderValue;

	private VolumeSliderRow lowFreqSlider;
	private static Float lowFreqSliderValue;

	private VolumeSliderRow lowQSlider;
	private static Float lowQSliderValue;

	private VolumeSliderRow lowGainSlider;
	private static Float lowGainSliderValue;

	private VolumeSliderRow midFreqSlider;
	private static Float midFreqSliderValue;

	private VolumeSliderRow midQSlider;
	private static Float midQSliderValue;

	private VolumeSliderRow midGainSlider;
	private static Float midGainSliderValue;

	private VolumeSliderRow highFreqSlider;
	private static Float highFreqSliderValue;

	private VolumeSliderRow highQSlider;
	private static Float highQSliderValue;

	private VolumeSliderRow highGainSlider;
	private static Float highGainSliderValue;

	private VolumeSliderRow highCutSlider;
	private static Float highCutSliderValue;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The base class inflates the layout. This method only binds the product-specific rows
        // found in it, so for other models the view comes back exactly as the base built it.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Checked once, at view creation. If no device or another model is connected, none of the
        // slider fields are assigned, and they stay null for this instance unless the view is
        // created again.
        if (amplifiDeviceManager.getConnectedLine6Device() != null &&
                amplifiDeviceManager.getConnectedLine6Device().getModel() == supportedDevice) {
            widthSlider = (VolumeSliderRow) view.findViewById(R.id.widthSlider);
            // Each helper pairs a localized label with a parameter layout ID. The row is
            // initialised with the helper's parameter and view definition plus a processor type:
            // AMP for width and crossover, EQ for most rows, and EQ_GAIN for the three gain rows.
            GlobalSliderParamHelper widthSliderParam = new GlobalSliderParamHelper(getActivity().getString(R.string.volume_width),
                    ParamLayoutID.kID_LAYOUT_DISCRETESLIDER_FIREHAWK1500_LOGICAL_WIDTH);
            widthSlider.init(widthSliderParam.getParam(), widthSliderParam.getParamViewDef(), ProcessorType.AMP);
            widthSlider.setVolumeChangeListener(new VolumeSliderRow.VolumeChangeListener() {
                @Override
                public void onVolumeChanged(float scaledValue)
                {
                    // Sends the value to the device without waiting and caches it, so a later
                    // redraw shows what the user set instead of the default. For example, dragging
                    // width to 0 sends 0 and stores 0 in widthSliderValue.
                    editorBuffer.setStereoWidthAsync(scaledValue);
                    widthSliderValue = scaledValue;
                }
            });

            crossOverSlider = (VolumeSliderRow) view.findViewById(R.id.crossover);
            GlobalSliderParamHelper crossOverSliderParam = new GlobalSliderParamHelper(getActivity().getString(R.string.volume_crossover),
                    ParamLayoutID.kID_LAYOUT_DISCRETESLIDER_FIREHAWK1500_SPEAKER_MODE);
            crossOverSlider.init(crossOverSliderParam.getParam(), crossOverSliderParam.getParamViewDef(), ProcessorType.AMP);
            crossOverSlider.setVolumeChangeListener(new VolumeSliderRow.VolumeChangeListener() {
                @Override
                public void onVolumeChanged(float scaledValue)
                {
                    editorBuffer.setCrossoverAsync(scaledValue);
                    crossOverSliderValue = scaledValue;
                }
            });

            bypassEQSlider = (VolumeSliderRow) view.findViewById(R.id.bypass);
            GlobalSliderParamHelper bypassEQSliderParam = new GlobalSliderParamHelper(getActivity().getString(R.string.volume_bypass),
                    ParamLayoutID.kID_LAYOUT_DISCRETESLIDER_EQ_BYPASS);
            bypassEQSlider.init(bypassEQSliderParam.getParam(), bypassEQSliderParam.getParamViewDef(), ProcessorType.EQ);
            bypassEQSlider.setVolumeChangeListener(new VolumeSliderRow.VolumeChangeListener() {
                @Override
                public void onVolumeChanged(float scaledValue)
                {
                    // Bypass and guitar-only use dedicated editor-buffer setters, as do width and
                    // crossover, rather than the keyed global EQ call used by the remaining rows.
                    editorBuffer.setBypassEQAsync(scaledValue);
                    bypassEQValue = scaledValue;
                }
            });

            guitarOnlyEQSlider = (VolumeSliderRow) view.findViewById(R.id.guitarOnly);
            GlobalSliderParamHelper guitarOnlyEQSliderParam = new GlobalSliderParamHelper(getActivity().getString(R.string.volume_guitar_only),
                    ParamLayoutID.kID_LAYOUT_DISCRETESLIDER_GUITAR_ONLY);
            guitarOnlyEQSlider.init(guitarOnlyEQSliderParam.getParam(), guitarOnlyEQSliderParam.getParamViewDef(), ProcessorType.EQ);
            guitarOnlyEQSlider.setVolumeChangeListener(new VolumeSliderRow.VolumeChangeListener() {
                @Override
                public void onVolumeChanged(float scaledValue)
                {
                    editorBuffer.setGuitarOnlyAsync(scaledValue);
                    guitarOnlySliderValue = scaledValue;
                }
            });

            // Low cut is bound to the LOSHELF layout and high cut to the HISHELF layout. Each has
            // its own key for the editor buffer.
            lowCutSlider = (VolumeSliderRow) view.findViewById(R.id.lowCut);
            GlobalSliderParamHelper lowCutSliderParam = new GlobalSliderParamHelper(getActivity().getString(R.string.volume_low_cut),
                    ParamLayoutID.kID_LAYOUT_SLIDER_GLOBAL_EQ_LOSHELF_HZ);
            lowCutSlider.init(lowCutSliderParam.getParam(), lowCutSliderParam.getParamViewDef(), ProcessorType.EQ);
            lowCutSlider.setVolumeChangeListener(new VolumeSliderRow.VolumeChangeListener() {
                @Override
                public void onVolumeChanged(float scaledValue)
                {
                    // The string key names the global EQ parameter and must match the key read
                    // back in fetchProductSpecificValues. If the two differ, the slider writes one
                    // parameter and its cache is refilled from another.
                    editorBuffer.setGlobalEqParamAsync("GlobalLowCut",scaledValue);
                    lowCutSliderValue = scaledValue;
                }
            });

            lowFreqSlider = (VolumeSliderRow) view.findViewById(R.id.lowFreq);
            GlobalSliderParamHelper lowFreqSliderParam = new GlobalSliderParamHelper(getActivity().getString(R.string.volume_low_freq),
                    ParamLayoutID.kID_LAYOUT_SLIDER_GLOBAL_EQ_LO_HZ);
            lowFreqSlider.init(lowFreqSliderParam.getParam(), lowFreqSliderParam.getParamViewDef(), ProcessorType.EQ);
            lowFreqSlider.setVolumeChangeListener(new VolumeSliderRow.VolumeChangeListener() {
                @Override
                public void onVolumeChanged(float scaledValue)
                {
                    editorBuffer.setGlobalEqParamAsync("GlobalLowFreq",scaledValue);
                    lowFreqSliderValue = scaledValue;
                }
            });

            lowQSlider = (VolumeSliderRow) view.findViewById(R.id.lowQ);
            // The low, mid and high Q rows share one layout ID. They differ only in label and in
            // the key passed to the editor buffer.
            GlobalSliderParamHelper lowQSliderParam = new GlobalSliderParamHelper(getActivity().getString(R.string.volume_low_q),
                    ParamLayoutID.kID_LAYOUT_SLIDER_GLOBAL_EQ_Q);
            lowQSlider.init(lowQSliderParam.getParam(), lowQSliderParam.getParamViewDef(), ProcessorType.EQ);
            lowQSlider.setVolumeChangeListener(new VolumeSliderRow.VolumeChangeListener() {
                @Override
                public void onVolumeChanged(float scaledValue)
                {
                    editorBuffer.setGlobalEqParamAsync("GlobalLowQ", scaledValue);
                    lowQSliderValue = scaledValue;
                }
            });

            lowGainSlider = (VolumeSliderRow) view.findViewById(R.id.lowGain);
            // Gain rows use ProcessorType.EQ_GAIN rather than EQ, and all three share the gain
            // layout ID.
            GlobalSliderParamHelper lowGainSliderParam = new GlobalSliderParamHelper(getActivity().getString(R.string.volume_low_gain),
                    ParamLayoutID.kID_LAYOUT_SLIDER_GLOBAL_EQ_GAIN);
            lowGainSlider.init(lowGainSliderParam.getParam(), lowGainSliderParam.getParamViewDef(), ProcessorType.EQ_GAIN);
            lowGainSlider.setVolumeChangeListener(new VolumeSliderRow.VolumeChangeListener() {
                @Override
                public void onVolumeChanged(float scaledValue)
                {
                    // Example trace: moving low gain to 3 calls setGlobalEqParamAsync with
                    // "GlobalLowGain" and 3, then sets lowGainSliderValue to 3. A later
                    // updateProductSpecificSliders first shows the default 0 on that row and then
                    // replaces it with 3.
                    editorBuffer.setGlobalEqParamAsync("GlobalLowGain",scaledValue);
                    lowGainSliderValue = scaledValue;
                }
            });

            midFreqSlider = (VolumeSliderRow) view.findViewById(R.id.midFreq);
            GlobalSliderParamHelper midFreqSliderParam = new GlobalSliderParamHelper(getActivity().getString(R.string.volume_mid_freq),
                    ParamLayoutID.kID_LAYOUT_SLIDER_GLOBAL_EQ_MID_HZ);
            midFreqSlider.init(midFreqSliderParam.getParam(), midFreqSliderParam.getParamViewDef(), ProcessorType.EQ);
            midFreqSlider.setVolumeChangeListener(new VolumeSliderRow.VolumeChangeListener() {
                @Override
                public void onVolumeChanged(float scaledValue)
                {
                    editorBuffer.setGlobalEqParamAsync("GlobalMidFreq",scaledValue);
                    midFreqSliderValue = scaledValue;
                }
            });

            midQSlider = (VolumeSliderRow) view.findViewById(R.id.midQ);
            GlobalSliderParamHelper midQSliderParam = new GlobalSliderParamHelper(getActivity().getString(R.string.volume_mid_q),
                    ParamLayoutID.kID_LAYOUT_SLIDER_GLOBAL_EQ_Q);
            midQSlider.init(midQSliderParam.getParam(), midQSliderParam.getParamViewDef(), ProcessorType.EQ);
            midQSlider.setVolumeChangeListener(new VolumeSliderRow.VolumeChangeListener() {
                @Override
                public void onVolumeChanged(float scaledValue)
                {
                    editorBuffer.setGlobalEqParamAsync("GlobalMidQ",scaledValue);
                    midQSliderValue = scaledValue;
                }
            });

            midGainSlider = (VolumeSliderRow) view.findViewById(R.id.midGain);
            GlobalSliderParamHelper midGainSliderParam = new GlobalSliderParamHelper(getActivity().getString(R.string.volume_mid_gain),
                    ParamLayoutID.kID_LAYOUT_SLIDER_GLOBAL_EQ_GAIN);
            midGainSlider.init(midGainSliderParam.getParam(), midGainSliderParam.getParamViewDef(), ProcessorType.EQ_GAIN);
            midGainSlider.setVolumeChangeListener(new VolumeSliderRow.VolumeChangeListener() {
                @Override
                public void onVolumeChanged(float scaledValue)
                {
                    editorBuffer.setGlobalEqParamAsync("GlobalMidGain",scaledValue);
                    midGainSliderValue = scaledValue;
                }
            });

            highFreqSlider = (VolumeSliderRow) view.findViewById(R.id.highFreq);
            GlobalSliderParamHelper highFreqSliderParam = new GlobalSliderParamHelper(getActivity().getString(R.string.volume_high_freq),
                    ParamLayoutID.kID_LAYOUT_SLIDER_GLOBAL_EQ_HI_HZ);
            highFreqSlider.init(highFreqSliderParam.getParam(), highFreqSliderParam.getParamViewDef(), ProcessorType.EQ);
            highFreqSlider.setVolumeChangeListener(new VolumeSliderRow.VolumeChangeListener() {
                @Override
                public void onVolumeChanged(float scaledValue)
                {
                    editorBuffer.setGlobalEqParamAsync("GlobalHighFreq",scaledValue);
                    highFreqSliderValue = scaledValue;
                }
            });

            highQSlider = (VolumeSliderRow) view.findViewById(R.id.highQ);
            GlobalSliderParamHelper highQSliderParam = new GlobalSliderParamHelper(getActivity().getString(R.string.volume_high_q),
                    ParamLayoutID.kID_LAYOUT_SLIDER_GLOBAL_EQ_Q);
            highQSlider.init(highQSliderParam.getParam(), highQSliderParam.getParamViewDef(), ProcessorType.EQ);
            highQSlider.setVolumeChangeListener(new VolumeSliderRow.VolumeChangeListener() {
                @Override
                public void onVolumeChanged(float scaledValue)
                {
                    editorBuffer.setGlobalEqParamAsync("GlobalHighQ",scaledValue);
                    highQSliderValue = scaledValue;
                }
            });

            highGainSlider = (VolumeSliderRow) view.findViewById(R.id.highGain);
            GlobalSliderParamHelper highGainSliderParam = new GlobalSliderParamHelper(getActivity().getString(R.string.volume_high_gain),
                    ParamLayoutID.kID_LAYOUT_SLIDER_GLOBAL_EQ_GAIN);
            highGainSlider.init(highGainSliderParam.getParam(), highGainSliderParam.getParamViewDef(), ProcessorType.EQ_GAIN);
            highGainSlider.setVolumeChangeListener(new VolumeSliderRow.VolumeChangeListener() {
                @Override
                public void onVolumeChanged(float scaledValue)
                {
                    editorBuffer.setGlobalEqParamAsync("GlobalHighGain",scaledValue);
                    highGainSliderValue = scaledValue;
                }
            });

            highCutSlider = (VolumeSliderRow) view.findViewById(R.id.highCut);
            GlobalSliderParamHelper highCutSliderParam = new GlobalSliderParamHelper(getActivity().getString(R.string.volume_high_cut),
                    ParamLayoutID.kID_LAYOUT_SLIDER_GLOBAL_EQ_HISHELF_HZ);
            highCutSlider.init(highCutSliderParam.getParam(), highCutSliderParam.getParamViewDef(), ProcessorType.EQ);
            highCutSlider.setVolumeChangeListener(new VolumeSliderRow.VolumeChangeListener() {
                @Override
                public void onVolumeChanged(float scaledValue)
                {
                    editorBuffer.setGlobalEqParamAsync("GlobalHighCut",scaledValue);
                    highCutSliderValue = scaledValue;
                }
            });
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applied every time the view is created, whatever model is connected.
        getActivity().setTitle(R.string.title_output);
    }

    @Override
    protected void setCorrectAmplifiGraphic() {
        // Chooses the top image by model. With no device, or a model other than the two listed,
        // the current image is left in place.
        ConnectedLine6Device connectedLine6Device = amplifiDeviceManager.getConnectedLine6Device();
        if (connectedLine6Device != null) {
            switch (connectedLine6Device.getModel()) {
                case FIREHAWK_FX:
                    ampTopImage.setImageResource(R.drawable.amp_fh);
                    break;
                case FIREHAWK_1500:
                    ampTopImage.setImageResource(R.drawable.amp_fh1500);
                    break;
            }
        }
    }

    @Override
    protected void hideProductSpecificSliders()
    {
        // Hides only when the supported model is connected. In any other case the slider fields
        // may be null, so they are left untouched.
        if (amplifiDeviceManager.getConnectedLine6Device() != null &&
                amplifiDeviceManager.getConnectedLine6Device().getModel() == supportedDevice) {
            setSlidersVisibility(View.GONE);
        }
    }

    @Override
    protected void updateProductSpecificSliders()
    {
        if (amplifiDeviceManager.getConnectedLine6Device() != null &&
                amplifiDeviceManager.getConnectedLine6Device().getModel() == supportedDevice) {
            // Defaults go to every row first and are then overwritten only where a cached value
            // exists, so a partly filled cache still gives a complete set. For example, if only
            // lowGainSliderValue is set, low gain shows that value and low freq shows its default
            // of 150.
            setDefaultValues();
            if (widthSliderValue != null) {
                widthSlider.setupUIWithValue(widthSliderValue);
            }
            if (crossOverSliderValue != null) {
                crossOverSlider.setupUIWithValue(crossOverSliderValue);
            }
            if (bypassEQValue != null) {
                bypassEQSlider.setupUIWithValue(bypassEQValue);
            }
            if (guitarOnlySliderValue != null) {
                guitarOnlyEQSlider.setupUIWithValue(guitarOnlySliderValue);
            }
            if (lowCutSliderValue != null) {
                lowCutSlider.setupUIWithValue(lowCutSliderValue);
            }
            if (lowFreqSliderValue != null) {
                lowFreqSlider.setupUIWithValue(lowFreqSliderValue);
            }
            if (lowQSliderValue != null) {
                lowQSlider.setupUIWithValue(lowQSliderValue);
            }
            if (lowGainSliderValue != null) {
                lowGainSlider.setupUIWithValue(lowGainSliderValue);
            }
            if (midFreqSliderValue != null) {
                midFreqSlider.setupUIWithValue(midFreqSliderValue);
            }
            if (midQSliderValue != null) {
                midQSlider.setupUIWithValue(midQSliderValue);
            }
            if (midGainSliderValue != null) {
                midGainSlider.setupUIWithValue(midGainSliderValue);
            }
            if (highFreqSliderValue != null) {
                highFreqSlider.setupUIWithValue(highFreqSliderValue);
            }
            if (highQSliderValue != null) {
                highQSlider.setupUIWithValue(highQSliderValue);
            }
            if (highGainSliderValue != null) {
                highGainSlider.setupUIWithValue(highGainSliderValue);
            }
            if (highCutSliderValue != null) {
                highCutSlider.setupUIWithValue(highCutSliderValue);
            }

            // Rows become visible only after their values have been written, so they never appear
            // with stale numbers from an earlier layout.
            setSlidersVisibility(View.VISIBLE);
        }
    }

    /**
     * Requires every slider field to be assigned, which onCreateView does only when the supported
     * model was connected at that moment. Both callers guard with the same model check before
     * calling.
     */
    private void setSlidersVisibility(int visibility) {
        widthSlider.setVisibility(visibility);
        crossOverSlider.setVisibility(visibility);
        bypassEQSlider.setVisibility(visibility);
        guitarOnlyEQSlider.setVisibility(visibility);
        lowCutSlider.setVisibility(visibility);
        lowFreqSlider.setVisibility(visibility);
        lowQSlider.setVisibility(visibility);
        lowGainSlider.setVisibility(visibility);
        midFreqSlider.setVisibility(visibility);
        midQSlider.setVisibility(visibility);
        midGainSlider.setVisibility(visibility);
        highFreqSlider.setVisibility(visibility);
        highQSlider.setVisibility(visibility);
        highGainSlider.setVisibility(visibility);
        highCutSlider.setVisibility(visibility);
    }

    /**
     * Values shown for any row with no cached value. They are passed to setupUIWithValue on the
     * same scale the listeners receive and cache, so a cached value can replace them directly.
     */
    private void setDefaultValues() {
        widthSlider.setupUIWithValue(1);
        crossOverSlider.setupUIWithValue(1);
        bypassEQSlider.setupUIWithValue(1);
        guitarOnlyEQSlider.setupUIWithValue(1);
        lowCutSlider.setupUIWithValue(5);
        lowFreqSlider.setupUIWithValue(150);
        lowQSlider.setupUIWithValue(0.7f);
        lowGainSlider.setupUIWithValue(0);
        midFreqSlider.setupUIWithValue(500);
        midQSlider.setupUIWithValue(0.7f);
        midGainSlider.setupUIWithValue(0);
        highFreqSlider.setupUIWithValue(2500);
        highQSlider.setupUIWithValue(0.7f);
        highGainSlider.setupUIWithValue(0);
        highCutSlider.setupUIWithValue(20000);
    }

    @Override
    @Subscribe
    public void onVolumeChanged(VolumeChangeEvent volumeChangeEvent) {
        super.onVolumeChanged(volumeChangeEvent);
    }

    @Override
    @Subscribe
    public void onDeviceStateChanged(DeviceStateChangeEvent stateChangeEvent) {
        // Base handling runs first. Only after it does this class drop its cached values on a
        // disconnect.
        super.onDeviceStateChanged(stateChangeEvent);
        // Only a disconnect clears the cache. A connect event leaves it alone, and because the
        // flag was re-armed at the last disconnect, the next fetchProductSpecificValues call reads
        // fresh values.
        if (!stateChangeEvent.isDeviceConnected()) {
            clearGlobalEQValues();
        }
    }

    /**
     * Reads all fifteen values from the editor buffer in one pass, then closes the gate. Later
     * calls in the same connection therefore keep the cache, including values the listeners have
     * updated since, instead of overwriting them with another read.
     */
    @Override
    protected void fetchProductSpecificValues() {
        if (shouldFetchGlobalEQ) {
            widthSliderValue = editorBuffer.getStereoWidth();
            crossOverSliderValue = editorBuffer.getCrossover();
            bypassEQValue = editorBuffer.getBypassEQ();
            guitarOnlySliderValue = editorBuffer.getGuitarOnly();
            lowCutSliderValue = editorBuffer.getGlobalEqParamValue("GlobalLowCut");
            lowFreqSliderValue = editorBuffer.getGlobalEqParamValue("GlobalLowFreq");
            lowQSliderValue = editorBuffer.getGlobalEqParamValue("GlobalLowQ");
            lowGainSliderValue = editorBuffer.getGlobalEqParamValue("GlobalLowGain");
            midFreqSliderValue = editorBuffer.getGlobalEqParamValue("GlobalMidFreq");
            midQSliderValue = editorBuffer.getGlobalEqParamValue("GlobalMidQ");
            midGainSliderValue = editorBuffer.getGlobalEqParamValue("GlobalMidGain");
            highFreqSliderValue = editorBuffer.getGlobalEqParamValue("GlobalHighFreq");
            highQSliderValue = editorBuffer.getGlobalEqParamValue("GlobalHighQ");
            highGainSliderValue = editorBuffer.getGlobalEqParamValue("GlobalHighGain");
            highCutSliderValue = editorBuffer.getGlobalEqParamValue("GlobalHighCut");
            // Set only after every read has run. If a read throws, the gate stays open and the
            // next call tries the whole fetch again.
            shouldFetchGlobalEQ = false;
        }
    }

    /**
     * Forgets every cached value, so updateProductSpecificSliders falls back to the defaults. It
     * also re-arms the fetch so the next connection reads from the editor buffer again. Because
     * the fields are static, this clears the values for every instance of the fragment.
     */
    private void clearGlobalEQValues() {
        widthSliderValue = null;
        crossOverSliderValue = null;
        bypassEQValue = null;
        guitarOnlySliderValue = null;
        lowCutSliderValue = null;
        lowFreqSliderValue = null;
        lowQSliderValue = null;
        lowGainSliderValue = null;
        midFreqSliderValue = null;
        midQSliderValue = null;
        midGainSliderValue = null;
        highFreqSliderValue = null;
        highQSliderValue = null;
        highGainSliderValue = null;
        highCutSliderValue = null;
        shouldFetchGlobalEQ = true;
    }
}
