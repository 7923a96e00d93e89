package com.branera.amplifi.line6logic;

/**
 * One row of a model's slider panel: the parameter's symbolic id and its layout.
 */
public class ParamViewDef {
    private final String symbolicID;
    private final ParamLayoutID layoutID;

    public ParamViewDef(String symbolicID, ParamLayoutID layoutID) {
        this.symbolicID = symbolicID;
        this.layoutID = layoutID;
    }

    public String getSymbolicID() {
        return symbolicID;
    }

    public ParamLayoutID getLayoutID() {
        return layoutID;
    }
}
