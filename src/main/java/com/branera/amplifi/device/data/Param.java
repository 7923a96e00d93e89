/*
 * Plain data holder with public fields and no logic.
 */
package com.branera.amplifi.device.data;

/**
 * One parameter of a processor model, filled by Gson from the *.models assets.
 */
public class Param {
    public String name;
    public String symbolicID;
    /** "float", "int" or "bool": the type the value has in a preset. */
    public String type;
    /**
     * Stored as a float even for int and bool parameters, so callers convert it according to type.
     */
    public float defaultValue;
}
