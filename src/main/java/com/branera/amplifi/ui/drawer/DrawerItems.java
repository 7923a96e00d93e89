/*
 * Drawer rows in display order, each with a row kind, label, icon and two dependency flags. Enum
 * constants are single shared instances, so the setters change a row for every holder. The
 * navigation fragment and drawer adapter use this to switch the HARDWARE row between a Buy Now
 * entry and a device entry at runtime. The adapter compares list positions with ordinals, so
 * reordering constants changes which rows it restyles.
 */
package com.branera.amplifi.ui.drawer;

import com.branera.amplifi.R;

public enum DrawerItems {
    /**
     * Header rows pass icon 0; the adapter's HEADER case sets only the label, so the icon is never
     * read for them.
     */
    TONES_HEADER(ItemType.HEADER, "Tones", 0, false, false),
    MY_TONES(ItemType.SIMPLE, "My Tones", R.drawable.fh_icon_librarian_white, false, true),
    TONE_SEARCH(ItemType.SIMPLE, "Tone Search", R.drawable.icon_favorites_white, false, true),
    /**
     * Starts as a Buy Now entry; the fragment rewrites its type, label and icon once a device is
     * known or connecting.
     */
    HARDWARE(ItemType.SIMPLE, "Buy Now", R.drawable.icon_fh_white, false, false),
    TOOLS_HEADER(ItemType.HEADER, "Tools", 0, false, false),
    EDITOR(ItemType.SIMPLE, "Editor", R.drawable.icon_editor_white, false, false),
    TUNER(ItemType.SIMPLE, "Tuner", R.drawable.icon_tuner_white, true, false),
    LEVEL(ItemType.SIMPLE, "Output", R.drawable.icon_level_white, true, false),
    MUSIC_LIBRARY_HEADER(ItemType.HEADER, "Music", 0, false, false),
    MUSIC_LIBRARY(ItemType.SIMPLE, "Music Library", R.drawable.icon_musiclib_white, false, true);

    private ItemType type;
    private String label;
    private int iconResource;
    private boolean isBluetoothDependent;
    private boolean isUserDataDependent;

    DrawerItems(ItemType type, String label, int iconResource, boolean isBluetoothDependent,
            boolean isUserDataDependent) {
        this.type = type;
        this.label = label;
        this.iconResource = iconResource;
        this.isBluetoothDependent = isBluetoothDependent;
        this.isUserDataDependent = isUserDataDependent;
    }

    public ItemType getType() {
        return type;
    }

    public void setType(ItemType type) {
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getIconResource() {
        return iconResource;
    }

    public void setIconResource(int iconResource) {
        this.iconResource = iconResource;
    }

    public boolean isBluetoothDependent() {
        return isBluetoothDependent;
    }

    public boolean isUserDataDependent() {
        return isUserDataDependent;
    }
}
