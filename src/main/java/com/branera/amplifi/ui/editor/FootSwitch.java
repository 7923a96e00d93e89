/*
 * Displays one foot switch as a header, an icon and an effect name inflated from the footswitch
 * layout. Assigning a processor description sets the enabled look and then derives the icon, text
 * colour and effect name through FootSwitchState.
 */
package com.branera.amplifi.ui.editor;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branera.amplifi.R;
import com.branera.amplifi.ui.editor.processor.ProcessorViewDescription;

public class FootSwitch extends LinearLayout {

    private FootSwitchState state;
    private FootSwitchView.FootSwitchSlots footSwitchSlot;
    private TextView footSwitchHeader;
    private ImageView footSwitchIcon;
    private TextView footSwitchFx;
    private ProcessorViewDescription processorViewDefinition;
    /**
     * Holds enabled state separately from the base View, because setEnabled here does not call
     * super.
     */
    private boolean enabled;

    public FootSwitch(Context context) {
        super(context);
        inflate(context, R.layout.footswitch, this);

        footSwitchHeader = (TextView) findViewById(R.id.tv_footswitch_header);
        footSwitchIcon = (ImageView) findViewById(R.id.iv_footswitch_icon);
        footSwitchFx = (TextView) findViewById(R.id.tv_footswitch_fx);

    }

    public void setFootSwitchHeaderText(String text) {
        footSwitchHeader.setText(text);
    }

    private void setState(FootSwitchState state) {
        this.state = state;
        footSwitchIcon.setImageDrawable(getResources().getDrawable(state.getFootSwitchIcon()));
        footSwitchFx.setTextColor(getResources().getColor(state.getSwitchColor()));
        footSwitchFx.setText(state.getFootSwitchFxName());
    }

    public FootSwitchView.FootSwitchSlots getFootSwitchSlot() {
        return footSwitchSlot;
    }

    public void setFootSwitchSlot(FootSwitchView.FootSwitchSlots footSwitchSlot) {
        this.footSwitchSlot = footSwitchSlot;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Disabled switches show the icon at half opacity; the base View's enabled state is left
        // unchanged.
        footSwitchIcon.setAlpha(enabled ? 1.0f : 0.5f);
        invalidate();
    }

    /**
     * A null description counts as enabled, so an empty switch is drawn at full opacity.
     */
    private void setEnabled(ProcessorViewDescription def) {
        if (def != null) {
            setEnabled(def.isProcessorEnabled());
        } else {
            setEnabled(true);
        }
    }

    private ProcessorViewDescription getProcessorViewDefinition() {
        return processorViewDefinition;
    }

    public String getProcessorViewDefinitionNameId() {
        // Returns null when no description is assigned.
        return processorViewDefinition != null ? processorViewDefinition.getProcessorNameId() : null;
    }

    public void setProcessorViewDefinition(ProcessorViewDescription definition) {
        this.processorViewDefinition = definition;
        // The enabled look is applied before the state, and both read the same description, which
        // may be null.
        setEnabled(definition);
        FootSwitchState newState = FootSwitchState.getFootSwitchStateForProcessorViewDefinition(definition);
        setState(newState);
    }

}
