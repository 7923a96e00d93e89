/*
 * Turns taps into a tempo by keeping the times of recent taps and averaging the gaps between them.
 * Each tap after the first sends a clamped, rounded tempo to a single listener. Taps come in
 * through performClick, so any click counts, whether from touch or from code.
 */
package com.branera.amplifi.ui.editor.slider;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.Button;

import java.util.LinkedList;

/**
 * Tap-tempo button. From the second tap on, the tempo is 60000 ms divided by the mean interval of
 * the last taps (up to four intervals), e.g. taps 500 ms apart give 120 BPM. A pause longer than
 * the slowest tempo allows starts a new count.
 */
public class BPMButton extends Button {

    private static final float MIN_TEMPO = 30f;
    private static final float MAX_TEMPO = 240f;
    private static final int MAX_INTERVALS = 4;
    /** The interval of one beat at MIN_TEMPO. */
    private static final long MAX_TAP_INTERVAL_MS = (long) (60000 / MIN_TEMPO);

    private OnTempoChangedListener onTempoChangedListener;
    private final LinkedList<Long> tapTimes = new LinkedList<Long>();

    public BPMButton(Context context) {
        super(context);
    }

    public BPMButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BPMButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnTempoChangedListener(OnTempoChangedListener listener) {
        onTempoChangedListener = listener;
    }

    @Override
    public boolean performClick() {
        // uptimeMillis only moves forward, so wall-clock changes cannot distort intervals. The
        // tempo is sent before super runs the other click handlers.
        tap(SystemClock.uptimeMillis());
        return super.performClick();
    }

    /**
     * Forgets earlier taps, so the next tap starts a new count.
     */
    public void resetTaps() {
        tapTimes.clear();
    }

    private void tap(long now) {
        // A gap of exactly 2000 ms still counts; a gap of 2001 ms starts over with this tap as the
        // first.
        if (!tapTimes.isEmpty() && now - tapTimes.getLast() > MAX_TAP_INTERVAL_MS) {
            tapTimes.clear();
        }
        tapTimes.add(now);
        // Keeps at most five times, that is four intervals, and drops the oldest.
        if (tapTimes.size() > MAX_INTERVALS + 1) {
            tapTimes.removeFirst();
        }
        if (tapTimes.size() >= 2) {
            // Taps at 0, 400, 900, 1400 and 1900 ms give 1900 / 4 = 475 ms, about 126.3 BPM.
            float meanInterval = (tapTimes.getLast() - tapTimes.getFirst()) / (float) (tapTimes.size() - 1);
            updateTempoListeners(60000f / meanInterval);
        }
    }

    /**
     * Tells the listener a new tempo, kept within 30..240 BPM and rounded to a tenth.
     */
    public void updateTempoListeners(float tempo) {
        // Taps 200 ms apart would give 300 BPM, which is held at 240.
        float clamped = Math.max(MIN_TEMPO, Math.min(MAX_TEMPO, tempo));
        if (onTempoChangedListener != null) {
            // Multiplying by ten before rounding keeps one decimal, e.g. 126.316 becomes 126.3.
            onTempoChangedListener.onTempoChanged(Math.round(clamped * 10f) / 10f);
        }
    }
}
