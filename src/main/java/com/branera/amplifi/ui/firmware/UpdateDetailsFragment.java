/*
 * Shows a firmware update's outcome: the static helper packs success and model name into
 * arguments, onViewCreated reads them, and showResult sets the model picture through the subclass
 * and a success or failure text. While resumed the fragment is on the main-thread bus, and a
 * FirmwareUpdateCompletedEvent arriving then overwrites the shown result through the same
 * showResult path.
 */
package com.branera.amplifi.ui.firmware;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branera.amplifi.R;
import com.branera.amplifi.helpers.MainThreadBus;
import com.branera.amplifi.ui.base.AnalyticsRoboFragment;
import com.branera.amplifi.ui.firmware.events.FirmwareUpdateCompletedEvent;
import com.google.inject.Inject;

/**
 * Shows how a firmware update ended, under the picture of the updated amp's model. Opened by the
 * amp flash screen with the result as arguments.
 */
public abstract class UpdateDetailsFragment extends AnalyticsRoboFragment {

    /**
     * Keys shared by arguments() and onViewCreated; both sides must use the same names.
     */
    private static final String ARG_SUCCESS = "success";
    private static final String ARG_MODEL_NAME = "modelName";

    @Inject
    private MainThreadBus bus;

    protected ImageView ampTitleImage;
    private TextView resultText;

    /**
     * Package-private, so screens in this package can build the arguments; callers must set them,
     * because onViewCreated reads them without a check.
     */
    static Bundle arguments(boolean success, String modelName) {
        Bundle arguments = new Bundle();
        arguments.putBoolean(ARG_SUCCESS, success);
        arguments.putString(ARG_MODEL_NAME, modelName);
        return arguments;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.update_details_fragment, container, false);
        ampTitleImage = (ImageView) view.findViewById(R.id.iv_amp_title);
        resultText = (TextView) view.findViewById(R.id.tv_update_result);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(R.string.title_update_details);
        // Runs after onCreateView, so resultText is already bound when showResult writes to it.
        showResult(getArguments().getBoolean(ARG_SUCCESS), getArguments().getString(ARG_MODEL_NAME));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so a result posted while the screen is
        // paused does not change it.
        bus.register(this);
    }

    @Override
    public void onPause() {
        bus.unregister(this);
        super.onPause();
    }

    @Override
    protected String getAnalyticsScreenName() {
        return "Update Details";
    }

    /** Sets ampTitleImage for the model named as in FirmwareUpdateCompletedEvent.getModelName(). */
    protected abstract void setAmpTitleImage(String ampModel);

    /**
     * Another update ended while this screen is shown. Subclasses re-declare this with @Subscribe.
     */
    public void onFirmwareUpdateCompleted(FirmwareUpdateCompletedEvent firmwareUpdateCompletedEvent) {
        showResult(firmwareUpdateCompletedEvent.isSuccess(), firmwareUpdateCompletedEvent.getModelName());
    }

    /**
     * Shared by the initial arguments and later events, so both show a result in the same way.
     */
    private void showResult(boolean success, String modelName) {
        setAmpTitleImage(modelName);
        resultText.setText(success ? R.string.update_details_success : R.string.update_details_failure);
    }
}
