/*
 * One method, which receives the bus event posted when the preset is replaced.
 */
package com.branera.amplifi.device.interfaces;

import com.branera.amplifi.ui.editor.events.PresetChangedEvent;

/**
 * Implemented by screens that show the whole preset and rebuild when it is replaced.
 */
public interface PresetChangeListener {

    void onPresetChanged(PresetChangedEvent event);
}
