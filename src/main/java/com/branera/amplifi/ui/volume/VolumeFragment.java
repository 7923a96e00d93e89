/*
 * Shows the amp's picture, a master volume slider and product specific sliders that subclasses
 * bind. onResume registers on the bus and refreshes all values from editorBuffer. Slider moves
 * write back through editorBuffer, and volume events from the amp redraw the master slider. A
 * connection change rebuilds the view by detaching and reattaching the fragment, so onCreateView
 * binds the sliders again. knownDevice is static and therefore shared by every instance, which
 * lets a new instance notice a connection that changed while none was shown.
 */
package com.branera.amplifi.ui.volume;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.branera.amplifi.R;
import com.branera.amplifi.device.AmplifiDeviceManager;
import com.branera.amplifi.device.EditorBuffer;
import com.branera.amplifi.device.events.DeviceStateChangeEvent;
import com.branera.amplifi.device.models.ConnectedLine6Device;
import com.branera.amplifi.helpers.MainThreadBus;
import com.branera.amplifi.line6logic.ParamLayoutID;
import com.branera.amplifi.ui.base.AnalyticsRoboFragment;
import com.branera.amplifi.ui.editor.events.VolumeChangeEvent;
import com.branera.amplifi.ui.editor.processor.ProcessorType;
import com.branera.amplifi.ui.editor.slider.GlobalSliderParamHelper;
import com.branera.amplifi.ui.editor.slider.VolumeSliderRow;
import com.google.inject.Inject;

/**
 * Output screen: the amp's picture and its master volume, plus the product specific output
 * sliders a subclass binds in onCreateView. The layout holds every slider row a subclass may look
 * up, hidden until the subclass shows it.
 */
public abstract class VolumeFragment extends AnalyticsRoboFragment {

    @Inject
    protected AmplifiDeviceManager amplifiDeviceManager;
    @Inject
    protected EditorBuffer editorBuffer;
    @Inject
    private MainThreadBus bus;

    protected ImageView ampTopImage;
    private VolumeSliderRow masterVolumeSlider;

    /** The amp connection this screen last knew of; bus events reach it only while it is shown. */
    private static ConnectedLine6Device knownDevice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A connection that came or went while the screen was not shown is handled as a change.
        ConnectedLine6Device device = amplifiDeviceManager.getConnectedLine6Device();
        // Compared by reference: a different connection object, or one appearing or going away,
        // counts as a change.
        if (device != knownDevice) {
            knownDevice = device;
            // In onCreate isResumed() is still false, so the base method rebuilds nothing here;
            // the event only passes through whatever subclasses do in their re-declared
            // onDeviceStateChanged.
            onDeviceStateChanged(new DeviceStateChangeEvent(AmplifiDeviceManager.AmplifiDeviceManagerState.DISCONNECTED));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.volume_fragment, container, false);
        ampTopImage = (ImageView) view.findViewById(R.id.iv_amp_top);

        masterVolumeSlider = (VolumeSliderRow) view.findViewById(R.id.masterVolume);
        // The master volume is a global percent slider of the VOLUME processor type, built from
        // GlobalSliderParamHelper rather than from a tone's parameters.
        GlobalSliderParamHelper masterVolumeParam = new GlobalSliderParamHelper(getString(R.string.volume_master),
                ParamLayoutID.kID_LAYOUT_SLIDER_PERCENT);
        masterVolumeSlider.init(masterVolumeParam.getParam(), masterVolumeParam.getParamViewDef(), ProcessorType.VOLUME);
        masterVolumeSlider.setVolumeChangeListener(new VolumeSliderRow.VolumeChangeListener() {
            @Override
            public void onVolumeChanged(float scaledValue) {
                // Each slider move is written through editorBuffer; the slider is later redrawn
                // from editorBuffer's value in showDeviceValues and onVolumeChanged.
                editorBuffer.setMasterVolumeAsync(scaledValue);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
        // Runs on every resume after registering, so values that changed while the screen was
        // hidden are shown, and bus events keep them current from then on.
        showDeviceValues();
    }

    @Override
    public void onPause() {
        bus.unregister(this);
        super.onPause();
    }

    @Override
    protected String getAnalyticsScreenName() {
        return "Output";
    }

    /**
     * Shows the amp's picture and master volume; the product specific values are read (the
     * subclass decides whether the amp is read again) and shown only while an amp is online.
     */
    private void showDeviceValues() {
        setCorrectAmplifiGraphic();
        masterVolumeSlider.setupUIWithValue(editorBuffer.getMasterVolume());
        // Without an online connection the product specific sliders are hidden, and no values are
        // read for them.
        if (editorBuffer.hasConnectedSppAndIsOnline()) {
            fetchProductSpecificValues();
            updateProductSpecificSliders();
        } else {
            hideProductSpecificSliders();
        }
    }

    /** Sets ampTopImage for the connected amp's model. */
    protected abstract void setCorrectAmplifiGraphic();

    protected abstract void hideProductSpecificSliders();

    /** Shows the product specific sliders with the values fetchProductSpecificValues read. */
    protected abstract void updateProductSpecificSliders();

    /** Reads the product specific values from the amp. */
    protected abstract void fetchProductSpecificValues();

    /**
     * The master volume was turned on the amp. Subclasses re-declare this with @Subscribe.
     */
    public void onVolumeChanged(VolumeChangeEvent volumeChangeEvent) {
        // The value is read from editorBuffer rather than from the event, so the slider always
        // shows the buffer's value.
        masterVolumeSlider.setupUIWithValue(editorBuffer.getMasterVolume());
    }

    /**
     * A connection came up or went down: a shown view is built again, because the subclass binds its
     * sliders in onCreateView for the amp connected at that time. Subclasses re-declare this with
     * @Subscribe.
     */
    public void onDeviceStateChanged(DeviceStateChangeEvent stateChangeEvent) {
        AmplifiDeviceManager.AmplifiDeviceManagerState state = stateChangeEvent.getState();
        // Only CONNECTED and DISCONNECTED trigger a rebuild; other states are ignored, and so is
        // any event that arrives while the fragment is not resumed.
        if (isResumed() && (state == AmplifiDeviceManager.AmplifiDeviceManagerState.CONNECTED
                || state == AmplifiDeviceManager.AmplifiDeviceManagerState.DISCONNECTED)) {
            // Detaching and then attaching in one transaction destroys and recreates the view,
            // which runs onCreateView and onResume's refresh again. Allowing state loss lets the
            // rebuild go ahead even after the state has been saved.
            getFragmentManager().beginTransaction().detach(this).attach(this).commitAllowingStateLoss();
        }
    }
}
