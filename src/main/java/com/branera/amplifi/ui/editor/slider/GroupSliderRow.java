/*
 * Shows a tempo-sync pair in one row and rebuilds the row whenever its toggle flips. init stores
 * the GroupSliderValue and calls showCurrentMode, which inflates the base row for the member the
 * pair's flag selects, wires the toggle and then replays the long-click and tweak settings. Every
 * overriding setter both records its argument and applies it to the current views, so settings
 * made before or after a switch survive it. Values arriving from outside are routed to the
 * matching member by symbolic id.
 */
package com.branera.amplifi.ui.editor.slider;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.branera.amplifi.R;
import com.polidea.rangeseekbar.RangeSeekBar;

/**
 * A row for a tempo-sync pair: a toggle switches between the free-running slider (time or speed)
 * and the tempo-synced one (note value). Each switch rebuilds the row for the other parameter,
 * and the long-click and tweak settings given to the row are put back on the new slider.
 */
public class GroupSliderRow extends SliderRow {

    private GroupSliderValue groupSliderValue;
    private OnToggleStateChanged onToggleStateChanged;
    private OnLongClickListener sliderLongClickListener;

    /**
     * Saved tweak settings, replayed on every rebuild; a null id means no tweak was assigned, so
     * nothing is replayed.
     */
    private String tweakProcessorNameId;
    private String tweakParamSymbolicId;
    /**
     * Boxed so null can mean never set. setTweakMinMaxValues writes both together, so only the min
     * is tested on replay.
     */
    private Float tweakMinValue;
    private Float tweakMaxValue;
    /**
     * Boxed for the same reason: null skips the replay, while false is applied.
     */
    private Boolean pedal2Assign;
    private CompoundButton.OnCheckedChangeListener pedal2Listener;
    private RangeSeekBar.OnRangeSeekBarChangeListener tweakRangeListener;

    public GroupSliderRow(Context context) {
        super(context);
    }

    public boolean init(GroupSliderValue groupSliderValue) {
        this.groupSliderValue = groupSliderValue;
        return showCurrentMode();
    }

    public void setOnToggleStateChanged(OnToggleStateChanged onToggleStateChanged) {
        this.onToggleStateChanged = onToggleStateChanged;
    }

    private boolean showCurrentMode() {
        // init inflates a fresh row, so the previous mode's views go first.
        removeAllViews();
        // When the base row cannot be built for the current member, neither the toggle nor the
        // saved settings are applied.
        if (!super.init(groupSliderValue.getCurrentModeValue())) {
            return false;
        }

        ToggleButton tempoSyncToggle = (ToggleButton) findViewById(R.id.tb_tempo_sync);
        tempoSyncToggle.setVisibility(VISIBLE);
        // The checked state is set before the listener is attached, so showing the current mode on
        // a freshly inflated toggle does not fire a switch.
        tempoSyncToggle.setChecked(groupSliderValue.isTempoSyncEnabled());
        tempoSyncToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag must change first, because showCurrentMode reads it to pick which
                // member to inflate; the callback then reports the new state, true meaning synced.
                groupSliderValue.setTempoSyncEnabled(isChecked);
                showCurrentMode();
                if (onToggleStateChanged != null) {
                    onToggleStateChanged.onToggleStateChanged(isChecked);
                }
            }
        });

        if (sliderLongClickListener != null) {
            super.setSliderOnLongClickListener(sliderLongClickListener);
        }
        // The tweak range, pedal 2 state and both listeners are replayed only when the tweak
        // assignment succeeds on the new slider.
        if (tweakProcessorNameId != null && super.assignTweak(tweakProcessorNameId, tweakParamSymbolicId)) {
            if (tweakMinValue != null) {
                super.setTweakMinMaxValues(tweakMinValue, tweakMaxValue);
            }
            if (pedal2Assign != null) {
                super.setPedal2Assign(pedal2Assign);
            }
            // Both listeners are passed exactly as saved, null included.
            super.setOnPedal2AssignSwitched(pedal2Listener);
            super.setOnTweakRangeSeekBarListener(tweakRangeListener);
        }
        return true;
    }

    /**
     * Stores the value in whichever member of the pair has this parameter; the slider moves only
     * when that member is the one shown.
     */
    @Override
    public void updateSliderValue(String paramId, Object value) {
        // Both members are checked because the free and synced values are separate parameters. A
        // slot never filled (null) is skipped.
        for (SingleSliderValue member : groupSliderValue.groupSliderValues) {
            if (member != null && member.getParam().symbolicID.equals(paramId)) {
                member.setValue(value);
                // A value for the hidden member is only stored. The slider picks it up when the
                // toggle switches to that member and the row is rebuilt from it.
                if (member == getCurrentModeSliderValue()) {
                    updateUIWithValue(member.getValueAsDouble());
                }
            }
        }
    }

    @Override
    public void setSliderOnLongClickListener(OnLongClickListener onLongClickListener) {
        // Saved so showCurrentMode can reattach it to the slider inflated after a switch.
        sliderLongClickListener = onLongClickListener;
        super.setSliderOnLongClickListener(onLongClickListener);
    }

    @Override
    public boolean assignTweak(String tweakProcessorNameId, String tweakParamSymbolicId) {
        // Both ids are kept so the assignment can be repeated on the rebuilt slider.
        this.tweakProcessorNameId = tweakProcessorNameId;
        this.tweakParamSymbolicId = tweakParamSymbolicId;
        return super.assignTweak(tweakProcessorNameId, tweakParamSymbolicId);
    }

    @Override
    public void setTweakMinMaxValues(float tweakMinValue, float tweakMaxValue) {
        this.tweakMinValue = tweakMinValue;
        this.tweakMaxValue = tweakMaxValue;
        super.setTweakMinMaxValues(tweakMinValue, tweakMaxValue);
    }

    @Override
    public void setPedal2Assign(boolean pedal2Assign) {
        this.pedal2Assign = pedal2Assign;
        super.setPedal2Assign(pedal2Assign);
    }

    @Override
    public void setOnPedal2AssignSwitched(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        pedal2Listener = onCheckedChangeListener;
        super.setOnPedal2AssignSwitched(onCheckedChangeListener);
    }

    @Override
    public void setOnTweakRangeSeekBarListener(RangeSeekBar.OnRangeSeekBarChangeListener onRangeSeekBarChangeListener) {
        tweakRangeListener = onRangeSeekBarChangeListener;
        super.setOnTweakRangeSeekBarListener(onRangeSeekBarChangeListener);
    }
}
