/*
 * Maps each foot-switch colour scheme to its switch drawable, colour resource, flow badge
 * selector, short label and the processor model category it stands for.
 * getFootSwitchStateForProcessorViewDefinition picks a constant for a processor description by
 * walking the constants in declaration order. BlockView uses the result to choose its badge
 * background.
 */
package com.branera.amplifi.ui.editor;

import com.branera.amplifi.R;
import com.branera.amplifi.ui.editor.processor.ProcessorModel;
import com.branera.amplifi.ui.editor.processor.ProcessorType;
import com.branera.amplifi.ui.editor.processor.ProcessorViewDescription;

public enum FootSwitchState {
    FS_NONE(R.drawable.fs_none, R.color.fs_white, android.R.color.transparent, "None", null),
    FS_REVERB(R.drawable.fs_orange, R.color.fs_orange, R.drawable.reverb_footswitch_badge_selector, "Reverb", ProcessorModel.Category.kCategory_Reverbs),
    FS_DRIVE(R.drawable.fs_yellow, R.color.fs_yellow, R.drawable.stomp_footswitch_badge_selector, "Drive", ProcessorModel.Category.kCategory_Distortions),
    /**
     * FS_DYNAMIC and FS_COMP share kCategory_Dynamics. Because FS_DYNAMIC comes first, the
     * category test alone never reaches FS_COMP, which is returned only by the compressor check in
     * the lookup.
     */
    FS_DYNAMIC(R.drawable.fs_yellow, R.color.fs_yellow, R.drawable.stomp_footswitch_badge_selector, "Dyn", ProcessorModel.Category.kCategory_Dynamics),
    FS_COMP(R.drawable.fs_yellow, R.color.fs_yellow, R.drawable.comp_footswitch_badge_selector, "Comp", ProcessorModel.Category.kCategory_Dynamics),
    FS_MOD(R.drawable.fs_blue, R.color.fs_blue, R.drawable.mod_footswitch_badge_selector, "Mod", ProcessorModel.Category.kCategory_Mods),
    FS_DELAY(R.drawable.fs_green, R.color.fs_green, R.drawable.delay_footswitch_badge_selector, "Delay", ProcessorModel.Category.kCategory_Delays),
    FS_SYNTH(R.drawable.fs_violet, R.color.fs_violet, R.drawable.synth_footswitch_badge_selector, "Synth", ProcessorModel.Category.kCategory_Synths),
    FS_FILTER(R.drawable.fs_violet, R.color.fs_violet, R.drawable.synth_footswitch_badge_selector, "Filter", ProcessorModel.Category.kCategory_Filters),
    FS_PITCH(R.drawable.fs_violet, R.color.fs_violet, R.drawable.synth_footswitch_badge_selector, "Pitch", ProcessorModel.Category.kCategory_Pitch),
    FS_FX_LOOP(R.drawable.fs_teal, R.color.fs_teal, R.drawable.fx_loop_footswitch_badge_selector, "FX Loop", ProcessorModel.Category.kCategory_FXLoops),
    FS_SIMPLE_LOOPER(R.drawable.fs_white, R.color.fs_white, R.drawable.looper_footswitch_badge_selector, "Looper", ProcessorModel.Category.kCategory_Unknown);

    private final int switchColor;
    private int footSwitchIcon;
	private final int flowBageIcon;
	private final ProcessorModel.Category processorModelCategory;
	private String footSwitchFxName;

    FootSwitchState(final int footSwitchIcon, final int switchColor, final int flowBageIcon, final String footSwitchFzName, final ProcessorModel.Category processorModelCategory) {
        this.footSwitchIcon = footSwitchIcon;
        this.switchColor = switchColor;
        this.flowBageIcon = flowBageIcon;
        this.footSwitchFxName = footSwitchFzName;
        this.processorModelCategory = processorModelCategory;
    }

    /**
     * Returns FS_NONE for a null description. Otherwise the first constant tried is FS_NONE, whose
     * null category matches only a model whose category is also null. If that fails, a COMPRESSOR
     * type returns FS_COMP at once, so compressors never reach the category test of later
     * constants. Example: a non-compressor Dynamics model fails FS_NONE, FS_REVERB and FS_DRIVE,
     * then matches FS_DYNAMIC, while a Dynamics compressor returns FS_COMP on the first pass. A
     * model whose category matches no constant falls out of the loop to FS_NONE.
     */
    public static FootSwitchState getFootSwitchStateForProcessorViewDefinition(final ProcessorViewDescription processorViewDescription) {
		if (processorViewDescription != null) {
			for (FootSwitchState footSwitchState : FootSwitchState.values()) {
				if (processorViewDescription.getProcessorModel().getCategory() == footSwitchState.processorModelCategory) {
					return footSwitchState;
				} else if (processorViewDescription.getProcessorType() == ProcessorType.COMPRESSOR) {
					return FS_COMP;
				}
			}
		}

		return FS_NONE;
	}

    public int getFootSwitchIcon() {
        return footSwitchIcon;
    }

    /**
     * Returns the selector drawn behind a flow block's foot-switch letter. For FS_NONE it is a
     * transparent colour resource instead.
     */
    public int getFlowBadgeIcon() {
        return flowBageIcon;
    }

    public String getFootSwitchFxName() {
        return footSwitchFxName;
    }

    public int getSwitchColor() {
        return switchColor;
    }
}
