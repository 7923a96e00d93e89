package com.branera.amplifi.ui.editor.events;

/**
 * Posted when the master volume was changed at the amp.
 */
public class VolumeChangeEvent {
}
