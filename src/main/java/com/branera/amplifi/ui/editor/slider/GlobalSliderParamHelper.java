/*
 * Builds, once at construction, the Param and ParamViewDef that a slider row needs for a value
 * that is not a preset model parameter. Both are built from the same label, layout id and symbolic
 * id, and the getters hand out these fixed references.
 */
package com.branera.amplifi.ui.editor.slider;

import com.branera.amplifi.device.data.Param;
import com.branera.amplifi.line6logic.ParamLayoutDefs;
import com.branera.amplifi.line6logic.ParamLayoutID;
import com.branera.amplifi.line6logic.ParamViewDef;
import com.branera.amplifi.line6logic.SlidersLogicLib;

/**
 * Builds the Param and ParamViewDef for a slider that edits an amp setting rather than a model
 * parameter, from a label and a layout id.
 */
public class GlobalSliderParamHelper {

    private final Param param;
    private final ParamViewDef paramViewDef;

    /**
     * For a slider not tied to a named setting: the layout id's name serves as symbolic id.
     */
    public GlobalSliderParamHelper(String label, ParamLayoutID layoutId) {
        // With no setting id given, the enum constant's name is used for both the Param and the
        // view definition.
        this(label, layoutId, layoutId.name());
    }

    public GlobalSliderParamHelper(String label, ParamLayoutID layoutId, String settingSymbolicId) {
        param = new Param();
        param.name = label;
        param.symbolicID = settingSymbolicId;

        ParamLayoutDefs layoutDefs = SlidersLogicLib.GetParamIDLayoutDefFromParamLayoutType(layoutId);
        // The layout decides the stored type: a discrete layout gives "int", and anything else
        // gives "float", including a layout id with no definition (null).
        param.type = layoutDefs != null && layoutDefs.isDiscrete() ? "int" : "float";

        // Keyed by the same symbolic id as the Param, so both objects carry one id.
        paramViewDef = new ParamViewDef(settingSymbolicId, layoutId);
    }

    public Param getParam() {
        return param;
    }

    public ParamViewDef getParamViewDef() {
        return paramViewDef;
    }
}
