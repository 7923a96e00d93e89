package com.branera.amplifi.ui.editor.events;

/**
 * Posted when the preset's meta data (name, song, author...) changed.
 */
public class PresetMetaChangeEvent {
}
