/*
 * Adds the HD-tone column name, matching Database's is_hd_tone column.
 */
package com.branera.amplifi.device.data;

public class FirehawkPresetEntry extends PresetEntry {

    public static final String DB_IS_HD_TONE = "is_hd_tone";
}
