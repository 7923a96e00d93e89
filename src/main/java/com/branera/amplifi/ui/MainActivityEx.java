/*
 * Re-declares each bus event handler of MainActivity with @Subscribe and passes the event
 * unchanged to the superclass. Otto registers only the @Subscribe methods declared on the
 * registered object's own class, not on its superclasses. Without these overrides the inherited
 * handlers would not receive events. All handling logic stays in MainActivity; this subclass only
 * makes it visible to the bus.
 */
package com.branera.amplifi.ui;

import com.branera.amplifi.cloud.InvalidApiKeyErrorEvent;
import com.branera.amplifi.cloud.InvalidTokenEvent;
import com.branera.amplifi.device.FxReorderedEvent;
import com.branera.amplifi.device.events.DeviceConnectionFailedEvent;
import com.branera.amplifi.device.events.DeviceIsBrickedEvent;
import com.branera.amplifi.device.events.DeviceReconnectionAttemptEvent;
import com.branera.amplifi.device.events.DeviceStateChangeEvent;
import com.branera.amplifi.device.events.ForceUpdateDeviceEvent;
import com.branera.amplifi.device.events.OutdatedFirmwareDetectedEvent;
import com.branera.amplifi.device.events.TunerEngagedEvent;
import com.branera.amplifi.ui.editor.events.PresetParameterChangeEvent;
import com.branera.amplifi.ui.editor.events.TweakAssignChangeEvent;
import com.branera.amplifi.ui.firmware.events.FirmwareUpdateEngagedEvent;
import com.squareup.otto.Subscribe;

public class MainActivityEx extends MainActivity {

    /**
     * Every override below has this shape: the annotation exposes the method to the bus and the
     * body calls super with the same event. A new inherited handler needs another forwarding
     * override here to be reached.
     */
    @Override
    @Subscribe
    public void onDeviceStateChanged(DeviceStateChangeEvent stateChangeEvent) {
        super.onDeviceStateChanged(stateChangeEvent);
    }

    /**
     * The three onDirtyPresetEvent overloads differ only in parameter type. Otto chooses the
     * subscriber by the posted event's class, so parameter changes, effect reordering and tweak
     * assignment changes all reach the shared superclass logic.
     */
    @Override
    @Subscribe
    public void onDirtyPresetEvent(PresetParameterChangeEvent event) {
        super.onDirtyPresetEvent(event);
    }

    @Override
    @Subscribe
    public void onDirtyPresetEvent(FxReorderedEvent event) {
        super.onDirtyPresetEvent(event);
    }

    @Override
    @Subscribe
    public void onDirtyPresetEvent(TweakAssignChangeEvent event) {
        super.onDirtyPresetEvent(event);
    }

    @Override
    @Subscribe
    public void onInvalidTokenEvent(InvalidTokenEvent event) {
        super.onInvalidTokenEvent(event);
    }

    @Override
    @Subscribe
    public void onInvalidApiKeyErrorEvent(InvalidApiKeyErrorEvent apiKeyError) {
        super.onInvalidApiKeyErrorEvent(apiKeyError);
    }

    @Override
    @Subscribe
    public void onDeviceReconnectionAttempt(DeviceReconnectionAttemptEvent event) {
        super.onDeviceReconnectionAttempt(event);
    }

    @Override
    @Subscribe
    public void onDeviceConnectionFailed(DeviceConnectionFailedEvent event) {
        super.onDeviceConnectionFailed(event);
    }

    @Override
    @Subscribe
    public void verifyFirmwareVersionAndWarnUserIfNeeded(OutdatedFirmwareDetectedEvent event) {
        super.verifyFirmwareVersionAndWarnUserIfNeeded(event);
    }

    @Override
    @Subscribe
    public void deviceHasToBeUpdated(ForceUpdateDeviceEvent forceUpdateDeviceEvent) {
        super.deviceHasToBeUpdated(forceUpdateDeviceEvent);
    }

    @Override
    @Subscribe
    public void tunerEngagedEvent(TunerEngagedEvent tunerEngagedEvent) {
        super.tunerEngagedEvent(tunerEngagedEvent);
    }

    @Override
    @Subscribe
    public void firmwareUpdateEngaged(FirmwareUpdateEngagedEvent firmwareUpdateEngaged) {
        super.firmwareUpdateEngaged(firmwareUpdateEngaged);
    }

    @Override
    @Subscribe
    public void onDeviceBrickedEvent(DeviceIsBrickedEvent deviceIsBrickedEvent) {
        super.onDeviceBrickedEvent(deviceIsBrickedEvent);
    }
}
