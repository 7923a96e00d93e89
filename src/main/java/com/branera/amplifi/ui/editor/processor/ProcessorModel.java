/*
 * Describes one selectable processor model: its numeric id, icon, name, type, symbolic id,
 * parameters and category index. Identity is the id alone, so equality, hash code and ordering
 * agree. The id also drives the HD checks made through SlidersLogicLib. The icon name is turned
 * into an Android drawable resource id for display.
 */
package com.branera.amplifi.ui.editor.processor;

import android.content.Context;

import com.branera.amplifi.device.data.Param;
import com.branera.amplifi.line6logic.SlidersLogicLib;

import java.util.ArrayList;
import java.util.List;

public class ProcessorModel implements Comparable {

    /**
     * Ordinal order matters: getCategory maps the stored integer straight to values()[category],
     * so adding or reordering constants changes which category an index means.
     */
    public enum Category {
        kCategory_Unknown,      // Unknown, check if new enum has been added which had not yet been defined in application
        kCategory_Amps,         // Drive - Amps
        kCategory_Cabs,         // Drive - Cabs
        kCategory_Distortions,  // Drive - Distortions
        kCategory_Dynamics,     // Drive - Dynamics
        kCategory_Synths,       // Filter/Synth - Synths
        kCategory_Filters,      // Filter/Synth - Filters
        kCategory_Pitch,        // Filter/Synth - Pitches
        kCategory_Mods,         // Mod/Delay - Mods
        kCategory_Delays,       // Mod/Delay - Delays
        kCategory_Reverbs,      // Reverbs
        kCategory_Wahs,         // Wahs
        kCategory_FXLoops,      // FX Loops
        kCategory_Preamps,      // Preamps
        kCategory_EQs           // EQs
    };

    private int id;
    private String icon;
    private String name;
    private ProcessorType type;
    private String symbolicID;
    private List<Param> params = new ArrayList<Param>();
    /**
     * Index into Category; the default 0 resolves to kCategory_Unknown.
     */
    private int category = 0;

    @Override
    public int compareTo(Object o) {
        if (o == null || !(o instanceof ProcessorModel))
            throw new ClassCastException("Cannot convert this object to ProcessorModel");

        // Orders by ascending id, so ids 3 and 7 give -4; null or a non-model throws
        // ClassCastException.
        return this.id - ((ProcessorModel) o).id;
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof test runs first, so equals returns false instead of letting compareTo
        // throw.
        return (o instanceof ProcessorModel && this.compareTo(o) == 0);
    }

    @Override
    public int hashCode() {
        return id;
    }

    public String getIcon() {
        // Hyphens become underscores because Android resource names cannot contain hyphens, so an
        // icon of a-b yields a_b.
        return icon.replace("-", "_");
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ProcessorType getType() {
        return type;
    }

    public void setType(ProcessorType type) {
        this.type = type;
    }
    public String getSymbolicID() {
        return symbolicID;
    }

    public List<Param> getParams() {
        return params;
    }

    public int getResourceId(Context context) {
        // Resources.getIdentifier returns 0 when no drawable of that name exists in the app
        // package.
        return context.getResources().getIdentifier(getIcon(), "drawable", context.getPackageName());
    }

    public boolean isHD() {
        // True if any one of the five HD checks matches the id.
        return SlidersLogicLib.IS_HD_AMP(id) || SlidersLogicLib.IS_HD_REVERB(id) || SlidersLogicLib.IS_HD_STOMP(id) ||
                SlidersLogicLib.IS_HD_DELAY(id) || SlidersLogicLib.IS_HD_SYNTH(id);
    }

    public boolean isHDAmp() {
        return SlidersLogicLib.IS_HD_AMP(id);
    }

    public boolean isHDReverb() {
        return SlidersLogicLib.IS_HD_REVERB(id);
    }

    public boolean isHDDelay() {
        return SlidersLogicLib.IS_HD_DELAY(id);
    }

    public boolean isHDStomp() {
        return SlidersLogicLib.IS_HD_STOMP(id);
    }

    public boolean isHDSynth() {
        return SlidersLogicLib.IS_HD_SYNTH(id);
    }

    public Category getCategory() {
        // Out-of-range values fall back to Unknown instead of throwing; with 15 constants, 4 gives
        // kCategory_Dynamics while -1 or 15 gives kCategory_Unknown.
        if (category < 0 || category >= Category.values().length)
            return Category.kCategory_Unknown;
        else
            return Category.values()[category];
    }
}
