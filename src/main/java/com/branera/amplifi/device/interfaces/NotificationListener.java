/*
 * Callbacks invoked on each change; BaseEdlibNotificationManager turns each one into one bus
 * event.
 */
package com.branera.amplifi.device.interfaces;

import java.util.HashMap;

/**
 * Changes of the preset and of the amp, as the editor buffer reports them.
 */
public interface NotificationListener {

    /** Connection status of the modelling guitar: its product id, -1 when none. */
    void variaxConnected(Long status);

    /**
     * value is an Object whose type depends on the parameter; onDevice is passed on unchanged.
     */
    void presetParameterChanged(String groupId, String paramId, Object value, boolean onDevice);

    void presetChanged();

    void devicePresetChanged();

    void presetMetaChanged();

    /**
     * The new grouping, given as a map from string to string.
     */
    void fxReordered(HashMap<String, String> newFxGroups);

    void tweakAssignChanged();

    void footPedalChanged(boolean connected);

    void volumeChanged();
}
