/*
 * Pairs a tempo label with a BPMButton. The row keeps the last shown tempo and forwards only the
 * button's tempos to its own listener. Callers set a loaded preset's tempo with initTempoUI and
 * outside changes with updateTempoUI; neither of these notifies the listener.
 */
package com.branera.amplifi.ui.editor.slider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branera.amplifi.R;

/**
 * Shows the preset tempo with a tap-tempo button. A tempo from the button (or from the tempo
 * dialog through it) is shown and passed on to the listener; tempos set from outside are only
 * shown.
 */
public class BPMRow extends LinearLayout {

    private TextView tempoValueTextView;
    private BPMButton bpmButton;
    private float tempo;
    private OnTempoChangedListener onTempoChangedListener;

    public BPMRow(Context context) {
        super(context);
        init(context);
    }

    public BPMRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Fills this layout from bpm_row; the two views looked up below must exist in it.
        inflate(context, R.layout.bpm_row, this);
        tempoValueTextView = (TextView) findViewById(R.id.tv_tempo_value);
        bpmButton = (BPMButton) findViewById(R.id.bpmButton);
        bpmButton.setOnTempoChangedListener(new OnTempoChangedListener() {
            @Override
            public void onTempoChanged(float newTempo) {
                // The tempo is shown first, so getTempo already returns the new value when the
                // listener runs.
                showTempo(newTempo);
                if (onTempoChangedListener != null) {
                    onTempoChangedListener.onTempoChanged(newTempo);
                }
            }
        });
    }

    /**
     * Shows the tempo of a freshly loaded preset and starts tap counting over.
     */
    public void initTempoUI(float tempo) {
        // Clears taps left from an earlier preset, so they cannot mix into the first interval.
        bpmButton.resetTaps();
        showTempo(tempo);
    }

    /**
     * Shows a tempo changed elsewhere, e.g. on the amp.
     */
    public void updateTempoUI(float tempo) {
        // Leaves the tap count and the listener alone, so a tempo that came from the amp is not
        // sent back.
        showTempo(tempo);
    }

    public float getTempo() {
        return tempo;
    }

    public void setOnTempoChangedListener(OnTempoChangedListener onTempoChangedListener) {
        this.onTempoChangedListener = onTempoChangedListener;
    }

    private void showTempo(float tempo) {
        this.tempo = tempo;
        // The tempo is passed as a float format argument to the string resource.
        tempoValueTextView.setText(getResources().getString(R.string.editor_bpm, tempo));
    }
}
