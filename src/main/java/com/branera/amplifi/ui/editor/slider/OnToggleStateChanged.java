/*
 * Callback that GroupSliderRow fires after its tempo-sync toggle flips and the row has been
 * rebuilt.
 */
package com.branera.amplifi.ui.editor.slider;

/**
 * Told when the tempo-sync toggle of a group row changes; visible is true when synced to the
 * tempo (the BPM row is then shown).
 */
public interface OnToggleStateChanged {
    void onToggleStateChanged(boolean visible);
}
