/*
 * Turns each TunerReadingEvent from the bus into the note name, a signed cents label, an in-tune,
 * flat or sharp verdict and a needle position. Readings arrive only between onResume and onPause,
 * while the fragment is registered.
 */
package com.branera.amplifi.ui.tuner;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.branera.amplifi.R;
import com.branera.amplifi.device.events.TunerReadingEvent;
import com.branera.amplifi.helpers.MainThreadBus;
import com.branera.amplifi.ui.base.AnalyticsRoboFragment;
import com.google.inject.Inject;
import com.squareup.otto.Subscribe;

import java.util.Locale;

/**
 * Shows the readings of the amp's tuner: the note it hears and how many cents the string is off,
 * as text and as a needle (a bar centred on 0 cents).
 */
public class TunerFragment extends AnalyticsRoboFragment {

    /** Readings within this many cents count as in tune. */
    private static final float IN_TUNE_CENTS = 3f;
    /** The needle spans -50..+50 cents. */
    private static final int NEEDLE_RANGE_CENTS = 50;

    @Inject
    private MainThreadBus bus;

    private TextView noteText;
    private TextView centsText;
    private TextView tuningText;
    private ProgressBar needle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tuner_fragment, container, false);
        noteText = (TextView) view.findViewById(R.id.tv_tuner_note);
        centsText = (TextView) view.findViewById(R.id.tv_tuner_cents);
        tuningText = (TextView) view.findViewById(R.id.tv_tuner_state);
        needle = (ProgressBar) view.findViewById(R.id.pb_tuner_needle);
        // The bar runs from 0 to 100 with 50 standing for 0 cents, so the needle starts centred.
        needle.setMax(2 * NEEDLE_RANGE_CENTS);
        needle.setProgress(NEEDLE_RANGE_CENTS);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(R.string.title_tuner);
    }

    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
    }

    @Override
    public void onPause() {
        bus.unregister(this);
        super.onPause();
    }

    @Override
    protected String getAnalyticsScreenName() {
        return "Tuner";
    }

    @Subscribe
    public void onTunerReading(TunerReadingEvent reading) {
        float cents = reading.getCents();
        noteText.setText(reading.getNote());
        // The value is rounded to whole cents with an explicit sign: 2.6 shows "+3" and -12.2
        // shows "-12". Locale.US keeps the sign and digits the same whatever the device language.
        centsText.setText(String.format(Locale.US, "%+.0f", cents));
        // The bound is inclusive: 3 cents either way still counts as in tune, while 3.1 is sharp.
        if (Math.abs(cents) <= IN_TUNE_CENTS) {
            tuningText.setText(R.string.tuner_in_tune);
        } else {
            tuningText.setText(cents < 0 ? R.string.tuner_flat : R.string.tuner_sharp);
        }
        // The reading is clamped to ±50 before rounding. For example, -62.4 cents gives offset -50
        // and progress 0, and 12.6 gives offset 13 and progress 63.
        int offset = Math.round(Math.max(-NEEDLE_RANGE_CENTS, Math.min(NEEDLE_RANGE_CENTS, cents)));
        needle.setProgress(NEEDLE_RANGE_CENTS + offset);
    }
}
