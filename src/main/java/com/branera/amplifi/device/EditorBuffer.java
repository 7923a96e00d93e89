/*
 * Product-specific editor buffer. It supplies the model, preset and symbol-table resource names
 * the base class asks for, and caches the connection status reported through the VariaxConnected
 * device setting. It also maps UI control positions to and from global-EQ device settings. The
 * constructor wires one EdlibNotificationManager as the notification, tuner and status-change
 * listener. The cached status is first read in checkVariaxConnection when device state is created,
 * which also notifies the listener. After that it follows setting-change notifications. Setters
 * send values asynchronously, and getters map absent settings to default positions.
 */
package com.branera.amplifi.device;

import android.content.Context;
import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.branera.amplifi.device.models.ConnectedLine6Device;

import java.util.ArrayList;

@Singleton
public class EditorBuffer extends BaseEditorBuffer {

    /**
     * Last reported VariaxConnected value. isVariaxConnected treats -1 as not connected, and the
     * field is 0 until first set.
     */
    private long variaxConnectionStatus;

    @Inject
    public EditorBuffer(Context context, AssetManager assets, DeviceUpdateManager
            deviceUpdateManager, EdlibNotificationManager edlibNotificationManager) {

        super(context, assets,deviceUpdateManager);
        // The same singleton receives notification, tuner and status-change callbacks.
        setNotificationListener(edlibNotificationManager);
        setTunerListener(edlibNotificationManager);
        setStatusChangeListener(edlibNotificationManager);
    }

    @Override
    protected ArrayList<String> getProductSpecificResources(){
        ArrayList<String> AEONResources = new ArrayList<String> ();

        //// AEON Models Specific
        AEONResources.add("amps.models");
        AEONResources.add("cabs.models");
        AEONResources.add("delay.models");
        AEONResources.add("fixed.models");
        AEONResources.add("mod.models");
        AEONResources.add("reverbs.models");
        AEONResources.add("stomps.models");
        AEONResources.add("wahs.models");

        AEONResources.add("reverbs_mclass.models");
        AEONResources.add("amps_hd.models");
        AEONResources.add("stomps_hd.models");

        // symbolTable for the Device Library.
        AEONResources.add("default_preset_AEON.json");
        AEONResources.add("defaultSymbolTable_AEON.bin");
        AEONResources.add("defaultSymbolTable_Firebird.bin");

        return AEONResources;
    }



    @Override
    protected void onLine6DeviceStateCreated(ConnectedLine6Device connectedLine6Device) {
        super.onLine6DeviceStateCreated(connectedLine6Device);
        // Runs after the base class has handled the new device state, so the connection setting is
        // read from that state.
        checkVariaxConnection();
    }


    @Override
    protected void deviceSettingChangedNotification(String name, Object value) {
        super.deviceSettingChangedNotification(name, value);

        // Only this setting name updates the cached status, and its value must be a Long.
        if(name.equals("VariaxConnected")){
            variaxConnectionStatus = (Long)value;
        }
    }


    /******************** Variax *******************/
    public Boolean getModelControlledByVariax(){
        Boolean vCModel = (Boolean) this.getDeviceSettingParamValue("VariaxSettings");
        // A missing setting reads as false; the same applies to the tuning getter.
        if(vCModel ==null) vCModel=false;
        return vCModel;
    }

    public void setModelControlledByVariax(boolean isActive){
        this.setDeviceSettingParamValueAsync("VariaxSettings",isActive);
    }


    public Boolean getTuningControlledByVariax(){
        Boolean vTuning = (Boolean) this.getDeviceSettingParamValue("VariaxTuningMode");
        if(vTuning ==null) vTuning=false;
        return vTuning;
    }

    public void setTuningControlledByVariax(boolean isActive){
        this.setDeviceSettingParamValueAsync("VariaxTuningMode",isActive);
    }


    public boolean isVariaxConnected() {
        // Needs both an online connected device and a cached status other than -1.
        return hasConnectedSppAndIsOnline() && variaxConnectionStatus != -1L;
    }

    public long getVariaxConnectionStatus(){
        return variaxConnectionStatus;
    }

    public void checkVariaxConnection() {
        // Expects the setting to be present as a Long, because the log line dereferences it.
        Long variaxConnection = (Long) GetDeviceSetting("VariaxConnected");
        Log.d(TAG, "Variax connection status: " + variaxConnection.toString());
        variaxConnectionStatus = variaxConnection;
        // Without a listener the status is still cached; only the notification is skipped.
        if(notificationListener != null){
            notificationListener.variaxConnected(variaxConnection);
        }else{
            Log.d(TAG, "Event--- no notificationListener");
        }

    }

    /******************** Global EQ *******************/
    public void setStereoWidthAsync(float newStereoWidth) {
        // The control value is truncated to an int position. Position 0 gives width 0.0 and 2
        // gives 0.8. Any other value, for example 1.7 (which truncates to 1), gives 0.5.
        // Divergence is reset to 0.0 in every case.
        switch ((int) newStereoWidth) {
            case 0: setDeviceSettingParamValueAsync("StereoWidth", 0.0f);
                setDeviceSettingParamValueAsync("Divergence", 0.0f);
                break;
            default: setDeviceSettingParamValueAsync("StereoWidth", 0.5f);
                setDeviceSettingParamValueAsync("Divergence", 0.0f);
                break;
            case 2: setDeviceSettingParamValueAsync("StereoWidth", 0.8f);
                setDeviceSettingParamValueAsync("Divergence", 0.0f);
                break;
        }
    }

    public void setCrossoverAsync(float newCrossover) {
        // Positions 0, 1 and 2 pick the three crossover modes. Any other value sends nothing, so
        // the device keeps its current setting.
        switch ((int) newCrossover) {
            case 0: setDeviceSettingParamValueAsync("Crossover", "FHCrossoverBackWall");
                break;
            case 1: setDeviceSettingParamValueAsync("Crossover", "FHCrossoverFloorMode");
                break;
            case 2: setDeviceSettingParamValueAsync("Crossover", "FHCrossoverFreeField");
                break;
        }
    }

    public void setBypassEQAsync(float newValue) {
        // Inverted: a control value below 1.0 turns bypass on. getBypassEQ maps it back the same
        // way.
        setDeviceSettingParamValueAsync("BypassGlobalEQ", (newValue < 1.0f));
    }

    public void setGuitarOnlyAsync(float newValue) {
        // Any positive value turns guitar-only on.
        setDeviceSettingParamValueAsync("GuitarOnlyGlobalEQ", (newValue > 0.0f));
    }

    public void setGlobalEqParamAsync(String paramName,float paramValue) {
        setDeviceSettingParamValueAsync(paramName, paramValue);
    }

    public Float getStereoWidth() {

        Float sw = (Float)getDeviceSettingParamValue("StereoWidth");
        Float div = (Float)getDeviceSettingParamValue("Divergence");
        // Bitwise AND of the two presence flags, which is 1 only when both settings exist. It is
        // checked first, so the unboxing comparisons after it never see null.
        int bothPresent = (sw != null ? 1 : 0) & (div != null ? 1 : 0);
        if (bothPresent != 0 && sw == 0.0f && div == 0.0f) {
            return 0.0f;
        } else {
            // Exact float comparison against the 0.8f that setStereoWidthAsync sends. Any other
            // combination, such as width 0.5 or a missing value, reads as position 1.
            if (bothPresent != 0 && sw == 0.8f && div == 0.0f) {return 2.0f;}
            else {return 1.0f;}
        }

    }


    public Float getCrossover() {

        String s = (String)getDeviceSettingParamValue("Crossover");
        if (s != null) {
            if(s.equals("FHCrossoverBackWall")) {return 0.0f;}
            if(s.equals("FHCrossoverFreeField")) {return 2.0f;}
        }

        // Floor mode, unknown strings and a missing value all read as position 1.
        return 1.0f;
    }

    public Float getBypassEQ() {
        Boolean b = (Boolean)this.getDeviceSettingParamValue("BypassGlobalEQ");
        // Missing reads as 1, meaning not bypassed, which mirrors setBypassEQAsync.
        return (float)(b != null && b ? 0 : 1);
    }

    public Float getGuitarOnly() {
        Boolean b = (Boolean)this.getDeviceSettingParamValue("GuitarOnlyGlobalEQ");
        // Unlike bypass, a missing value here reads as 1, meaning guitar-only on.
        return (float)(b == null || b ? 1 : 0);
    }

    public Float getGlobalEqParamValue(String paramName) {
        // Returns null when the parameter is absent.
        return (Float)getDeviceSettingParamValue(paramName);
    }

}
