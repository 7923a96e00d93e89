package com.branera.amplifi.ui.editor.events;

/**
 * Posted when the whole preset in the editor buffer was replaced.
 */
public class PresetChangedEvent {
}
