/*
 * Builds a horizontal row of FootSwitch views, one per FootSwitchSlots constant, and turns taps
 * into assignments of a single processor description to a slot. setAssignMode stores the
 * description that a tap will assign. Each tap then moves that processor to the tapped switch, or
 * clears it when the tapped switch already holds it. Every change is reported by slot symbolic ID
 * to the registered FootSwitchChangeListener. The footSwitches list is kept in slot declaration
 * order, which setFootSwitchSlot relies on, and updateHeaderText switches the headers between slot
 * names and MKII names.
 */
package com.branera.amplifi.ui.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.branera.amplifi.R;
import com.branera.amplifi.ui.editor.processor.ProcessorViewDescription;

import java.util.ArrayList;
import java.util.List;

public class FootSwitchView extends LinearLayout {

    /**
     * Five, one per declared slot. It sizes both the list and the loops in init and
     * setOnClickListeners.
     */
    private final int FOOT_SWITCH_COUNT = FootSwitchView.FootSwitchSlots.values().length;

    private List<FootSwitch> footSwitches;

    private ProcessorViewDescription currentProcessorViewDefinition;

    private FootSwitchChangeListener footSwitchChangeListener;

    public FootSwitchView(Context context) {
        super(context);
        init(context);
    }

    public FootSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FootSwitchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Enables or disables every switch holding the named processor. Since processorNameId is the
     * receiver of equals, a null id from a switch simply fails to match, and the Boolean is
     * unboxed when passed on.
     */
    public void updateEnableStatuses(final String processorNameId, final Boolean isNowEnabled) {
        for (FootSwitch footSwitch : footSwitches) {
            if (processorNameId.equals(footSwitch.getProcessorViewDefinitionNameId())) {
                footSwitch.setEnabled(isNowEnabled);
            }
        }
    }

    /**
     * A null description is ignored, so the processor from the previous call stays the one that
     * taps assign. A description must be set before the first tap, because the click handler reads
     * its name id.
     */
    public void setAssignMode(final ProcessorViewDescription processorViewDescription) {
        if (processorViewDescription != null) {
            currentProcessorViewDefinition = processorViewDescription;
        }
    }

    /**
     * footSwitchSlotNumber is a zero-based index into the list, so 0 is FS1 and 4 is FS5. Unlike a
     * tap, this does not fire the change listener.
     */
    public void setFootSwitchSlot(int footSwitchSlotNumber, ProcessorViewDescription processorViewDescription) {
        footSwitches.get(footSwitchSlotNumber).setProcessorViewDefinition(processorViewDescription);
    }

    /**
     * Initialize UI with default values
     */
    private void init(Context context) {
        removeAllViews();
        setOrientation(LinearLayout.HORIZONTAL);
        setBackgroundColor(getResources().getColor(R.color.fs_gray));
        final LayoutParams rootLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(rootLayoutParams);
        footSwitches = new ArrayList<FootSwitch>(FOOT_SWITCH_COUNT);

        for (int i = 0; i < FOOT_SWITCH_COUNT; i++) {
            FootSwitchView.FootSwitchSlots footSwitchSlots = FootSwitchView.FootSwitchSlots.values()[i];

            final FootSwitch footSwitch = new FootSwitch(context);
            footSwitch.setFootSwitchHeaderText(footSwitchSlots.getSlotName());
            // Each switch starts with no processor assigned.
            footSwitch.setProcessorViewDefinition(null);
            footSwitch.setFootSwitchSlot(footSwitchSlots);

            // A weight of 1.0 on every switch makes the five share the row width equally.
            final LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f);
            footSwitch.setLayoutParams(params);
            footSwitch.setGravity(Gravity.CENTER);
            footSwitches.add(footSwitch);
            addView(footSwitch);
        }
        // Listeners are attached only after all switches exist, because each handler walks the
        // whole list.
        setOnClickListeners();
        invalidate();
    }

    private void setOnClickListeners() {
        for (int i = 0; i < FOOT_SWITCH_COUNT; i++) {

            footSwitches.get(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final FootSwitch currentFootSwitch = (FootSwitch) v;
                    // Captured before the loop below, which clears the other switches holding the
                    // processor. The saved id is what lets a second tap toggle the assignment off.
                    final String lastFootSwitchProcessorViewDefinitionNameId = currentFootSwitch.getProcessorViewDefinitionNameId();

                    // Clear the processor from any other switch it was assigned to
                    for (FootSwitch fs : footSwitches) {
                        // Every switch is deselected here so that only the tapped one ends up
                        // selected.
                        fs.setSelected(false);

                        // Only the other switches are cleared here. The tapped one is handled
                        // below, so its toggle decision uses the saved id. Example: processor X
                        // sits on FS2 and FS4 is tapped; FS2 is cleared and @fs2group is reported
                        // unassigned, then FS4 is assigned and @fs4group is reported assigned.
                        if (fs != currentFootSwitch && currentProcessorViewDefinition.getProcessorNameId().equals(fs.getProcessorViewDefinitionNameId())) {
                            fs.setProcessorViewDefinition(null);

                            if (footSwitchChangeListener != null) {
                                footSwitchChangeListener.onFootSwitchUnAssigned(fs.getFootSwitchSlot().getSymbolicID());
                            }
                        }
                    }

                    currentFootSwitch.setSelected(true);

                    // A second tap on the switch already holding the processor removes it, leaving
                    // the processor on no switch. The tapped switch stays selected either way.
                    if (currentProcessorViewDefinition.getProcessorNameId().equals(lastFootSwitchProcessorViewDefinitionNameId)) {
                        currentFootSwitch.setProcessorViewDefinition(null);

                        if (footSwitchChangeListener != null) {
                            footSwitchChangeListener.onFootSwitchUnAssigned(currentFootSwitch.getFootSwitchSlot().getSymbolicID());
                        }
                    } else {
                        currentFootSwitch.setProcessorViewDefinition(currentProcessorViewDefinition);

                        if (footSwitchChangeListener != null) {
                            footSwitchChangeListener.onFootSwitchAssigned(currentFootSwitch.getFootSwitchSlot().getSymbolicID(), currentProcessorViewDefinition);
                        }
                    }

                    invalidate();
                }
            });
        }
    }

    public FootSwitchChangeListener getFootSwitchChangeListener() {
        return footSwitchChangeListener;
    }

    public void setFootSwitchChangeListener(final FootSwitchChangeListener footSwitchChangeListener) {
        this.footSwitchChangeListener = footSwitchChangeListener;
    }

    /**
     * When isFirebird is true the headers show the short MKII names such as F1 or S. Otherwise
     * they show FS 1 to FS 5.
     */
    public void updateHeaderText(final boolean isFirebird) {
        for (FootSwitch footSwitch : footSwitches) {
            if (isFirebird) {
                footSwitch.setFootSwitchHeaderText(footSwitch.getFootSwitchSlot().getMKIIName());
            } else {
                footSwitch.setFootSwitchHeaderText(footSwitch.getFootSwitchSlot().getSlotName());
            }
        }
    }

    /**
     * Declaration order defines the switch index used by setFootSwitchSlot. The symbolic IDs are
     * the keys passed to the listener and looked up by findSlotForFSGroup.
     */
    public enum FootSwitchSlots {
        FS1("FS 1", "@fs1group", 1, "F1"),
        FS2("FS 2", "@fs2group", 2, "S"),
        FS3("FS 3", "@fs3group", 3, "M"),
        FS4("FS 4", "@fs4group", 4, "D"),
        FS5("FS 5", "@fs5group", 5, "R");

        private final String mSlotName;
        private final String mSymbolicID;
        private final String mMKIIName;
        private final int viewNumber;

        FootSwitchSlots(final String slotName, final String symbolicID, final int viewNumber, final String mkIIName) {
            this.mSlotName = slotName;
            this.mSymbolicID = symbolicID;
            this.viewNumber = viewNumber;
            this.mMKIIName = mkIIName;
        }

        public String getSlotName() {
            return this.mSlotName;
        }

        public String getSymbolicID() {
            return this.mSymbolicID;
        }

        public String getViewNumberAsString() {
            return String.valueOf(this.viewNumber);
        }

        public String getMKIIName() {
            return this.mMKIIName;
        }

        /**
         * Linear search by symbolic ID. Returns null when nothing matches, including for a null
         * group.
         */
        public static FootSwitchSlots findSlotForFSGroup(final String footSwitchGroup) {
            for (FootSwitchSlots footSwitchSlots : FootSwitchSlots.values()) {
                if (footSwitchSlots.getSymbolicID().equals(footSwitchGroup)) {
                    return footSwitchSlots;
                }
            }

            return null;
        }
    }

    public interface FootSwitchChangeListener {
        void onFootSwitchAssigned(String slotID, final ProcessorViewDescription assignedProcessorViewDefinition);

        void onFootSwitchUnAssigned(String slotID);
    }
}
