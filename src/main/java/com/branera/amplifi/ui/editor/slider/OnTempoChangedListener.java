/*
 * Callback contract for tempo edits; it carries only the new value.
 */
package com.branera.amplifi.ui.editor.slider;

/**
 * Told when the user sets a new tempo in beats per minute.
 */
public interface OnTempoChangedListener {
    void onTempoChanged(float newTempo);
}
