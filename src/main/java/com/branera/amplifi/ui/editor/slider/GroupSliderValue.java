/*
 * Holds the two members of a tempo-sync pair and the flag that chooses between them.
 * getCurrentModeValue maps the flag to index 1 when synced and to index 0 otherwise.
 */
package com.branera.amplifi.ui.editor.slider;

/**
 * Two parameters shown in one row and switched by the processor's tempo-sync flag: index 0 is
 * the free-running value (time or speed), index 1 the value synced to the tempo (a note).
 */
public class GroupSliderValue extends SliderValue {

    static final int FREE_INDEX = 0;
    static final int SYNC_INDEX = 1;

    /**
     * Filled through setGroupSliderValues with FREE_INDEX or SYNC_INDEX; a slot never set stays
     * null.
     */
    final SingleSliderValue[] groupSliderValues = new SingleSliderValue[2];
    private boolean tempoSyncEnabled;

    public GroupSliderValue(Boolean tempoSync) {
        // A null flag counts as not synced.
        this.tempoSyncEnabled = tempoSync != null && tempoSync;
    }

    public void setGroupSliderValues(int index, SingleSliderValue singleSliderValue) {
        groupSliderValues[index] = singleSliderValue;
    }

    public boolean isTempoSyncEnabled() {
        return tempoSyncEnabled;
    }

    public void setTempoSyncEnabled(boolean tempoSyncEnabled) {
        this.tempoSyncEnabled = tempoSyncEnabled;
    }

    /**
     * The value the row shows in the current mode.
     */
    public SingleSliderValue getCurrentModeValue() {
        return groupSliderValues[tempoSyncEnabled ? SYNC_INDEX : FREE_INDEX];
    }
}
