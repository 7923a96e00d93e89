/*
 * Gives each editor block a fixed sort weight from its name id and whether it started in the post
 * position, and holds the foot switch slot chosen for its group.
 */
package com.branera.amplifi.ui.editor.processor;

import com.branera.amplifi.ui.editor.FootSwitchView;

public class ProcessorViewDescription extends BaseProcessorViewDescription {
    private FootSwitchView.FootSwitchSlots slotForFSGroup;

    public ProcessorViewDescription(String processorName, ProcessorModel processorModel, boolean enabled,
                                    boolean isPost, boolean displayInUI) {
        super(processorName, isPost, enabled, displayInUI, processorModel);
    }

    @Override
    public int getSortWeight() {

        // Weights are variax 0, looper 1 or 19, gate 2, volume 3 or 13, wah 4, reverb 9 or 18, amp
        // and cab 10, compressor 11, eq 12, and anything unmatched 20, the larger value being the
        // post case.
        int res = 13;
        if (processorNameId.equals("variax")) {
            res = 0;

        } else if (processorNameId.equals("gate")) {
            res = 2;
        } else if (processorNameId.equals("volume")) {
            res = wasInitiallyPost ? 13 : 3;
        } else if (processorNameId.equals("wah")) {
            res = 4;
        } else if (processorNameId.startsWith("fx")) {
            // The third character is read as a digit, so the id needs at least three characters:
            // fx2 gives 6 before and 15 post.
            res = 4 + (wasInitiallyPost ? 9 : 0) + Character.getNumericValue(processorNameId.charAt(2));
        } else if (processorNameId.equals("reverb")) {
            res = wasInitiallyPost ? 18 : 9;
        } else if (processorNameId.equals("amp")) {
            res = 10;
        } else if (processorNameId.equals("cab")) {
            res = 10;
        } else if (processorNameId.equals("compressor")) {
            res = 11;
        } else if (processorNameId.equals("eq")) {
            res = 12;
        } else if (processorNameId.equals("looper")) {
            res = wasInitiallyPost ? 19 : 1;
        } else {
            res = 20;
        }

        return res;
    }

    public void assignFootSwitchSlot(FootSwitchView.FootSwitchSlots slotForFSGroup) {
        this.slotForFSGroup = slotForFSGroup;
    }

    public FootSwitchView.FootSwitchSlots getSlotForFSGroup() {
        return slotForFSGroup;
    }
}
