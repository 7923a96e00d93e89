package com.branera.amplifi.line6logic;

/**
 * The slider panel of a model: its rows in display order. A "@temposync" row with a tempo-sync
 * switch layout is followed by the two rows it switches between (time or speed, then note).
 */
public class ModelPanelViewDef {
    private final ParamViewDef[] paramViews;

    public ModelPanelViewDef(ParamViewDef... paramViews) {
        this.paramViews = paramViews;
    }

    public ParamViewDef[] getParamViews() {
        return paramViews;
    }
}
