/*
 * Holds the editor's working copy of a preset as a Gson JsonObject and keeps it in step with the
 * amp. Reads take presetLock and look values up in the JSON. The key (group, param) addresses are
 * mapped by holder and key, and values are converted by paramType, coerce and toValue. Writes
 * follow one path: storeValue changes the buffer and sets dirty, sendToDevice queues the device
 * call on a single background thread, and notifyChange tells the listener. Whole-preset loads go
 * through replacePreset. Callbacks from the device library reuse the same store and notify steps
 * but skip the send.
 */
package com.branera.amplifi.device;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.branera.amplifi.R;
import com.branera.amplifi.credentials.AccountManager;
import com.branera.amplifi.device.data.Param;
import com.branera.amplifi.device.interfaces.NotificationListener;
import com.branera.amplifi.device.interfaces.TunerListener;
import com.branera.amplifi.device.models.ConnectedLine6Device;
import com.branera.amplifi.helpers.Utils;
import com.branera.amplifi.ui.editor.processor.ProcessorModel;
import com.branera.amplifi.ui.editor.processor.ProcessorViewDescription;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import standin.amp.DeviceLibrary;

/**
 * The editing buffer over the current preset (the preset blob's JSON): the default preset while
 * offline, the amp's current preset while online. Reads come from the buffer. Each *Async write
 * changes the buffer at once and posts its event; while online it also goes to the amp, off the UI
 * thread. Changes made at the amp come back through the device library and are posted with
 * wasOnDevice set.
 */
public abstract class BaseEditorBuffer extends EdlibScenarioManager {

    /**
     * Exposed to subclasses so their log lines share the same tag.
     */
    protected static final String TAG = "EditorBuffer";

    /**
     * Read through the inherited readAsset and parsed like any preset blob.
     */
    private static final String DEFAULT_PRESET_ASSET = "default_preset_AEON.json";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Group name used for values that belong to the whole preset rather than to a processor.
     */
    private static final String GLOBAL = "global";
    /**
     * Kept in a processor's params object next to the model's own params, which is why
     * setProcessorModel carries it over.
     */
    private static final String TEMPO_SYNC = "@temposync";
    private static final String TAP_TEMPO_LED = "TapTempoLED";
    private static final String MASTER_VOLUME = "MasterVolume";

    /**
     * Resolves the "model" symbolic ids stored in processors to ProcessorModel definitions, which
     * supply param types, defaults and HD flags.
     */
    protected final AssetManager assets;
    protected NotificationListener notificationListener;
    protected TunerListener tunerListener;

    /** Writes to the device run here, in order. */
    private final Handler deviceWriteHandler;

    /**
     * Guards preset, dirty, hardwarePresetIndex and loadedToneRowId together, so a reader never
     * sees a new preset paired with an old index or row.
     */
    private final Object presetLock = new Object();
    private JsonObject preset;
    private boolean dirty;
    /**
     * Index of the amp slot the buffer came from; -1 when the buffer did not come from a slot or
     * after a blob or default load.
     */
    private int hardwarePresetIndex = -1;
    /**
     * My Tones row id behind the buffer, or -1.
     */
    private long loadedToneRowId = -1;

    public BaseEditorBuffer(Context context, AssetManager assets, DeviceUpdateManager deviceUpdateManager) {
        super(context);
        this.assets = assets;
        this.fwUpdateListener = deviceUpdateManager;
        // A single HandlerThread with one Looper runs posted writes one at a time in posting
        // order. This keeps the amp receiving values in the order the editor made them.
        HandlerThread writeThread = new HandlerThread("EditorBufferWrites");
        writeThread.start();
        deviceWriteHandler = new Handler(writeThread.getLooper());
    }

    public void setNotificationListener(NotificationListener notificationListener) {
        this.notificationListener = notificationListener;
    }

    public void setTunerListener(TunerListener tunerListener) {
        this.tunerListener = tunerListener;
    }

    // MARK: - Loading the preset

    /**
     * The default preset is in the buffer before the library reports the offline start.
     */
    @Override
    void initializeOfflineLibrary(int deviceProductId, int offlineFwVersion) {
        // The buffer is filled before the superclass starts the offline library, so callbacks
        // fired during that start find a preset; the readers dereference preset without null
        // checks.
        replacePreset(parse(readAsset(DEFAULT_PRESET_ASSET)), -1, -1);
        super.initializeOfflineLibrary(deviceProductId, offlineFwVersion);
    }

    /**
     * An amp was opened: its current preset replaces the buffer.
     */
    @Override
    protected void onLine6DeviceStateCreated(ConnectedLine6Device connectedLine6Device) {
        // The device id is recorded before the preset load and the notifications.
        AccountManager.setLatestDeviceId(context, connectedLine6Device.getMidiId());
        loadFromDevice();
        if (notificationListener != null) {
            notificationListener.presetChanged();
            // After a new preset, the listener gets the pedal state as the library reports it at
            // connection time.
            notificationListener.footPedalChanged(deviceLibrary.isFootPedalConnected());
        }
    }

    private void loadFromDevice() {
        // The slot index comes from the library along with the preset, and the tone row is cleared
        // because the buffer now mirrors the amp.
        replacePreset(parse(deviceLibrary.getPreset()), deviceLibrary.getPresetIndex(), -1);
    }

    /** A preset without changes, from the amp's slot presetIndex or the My Tones row toneRowId (-1: none). */
    private void replacePreset(JsonObject newPreset, int presetIndex, long toneRowId) {
        // All four fields change under one lock, and dirty is always reset: a freshly loaded
        // preset counts as unchanged.
        synchronized (presetLock) {
            preset = newPreset;
            dirty = false;
            hardwarePresetIndex = presetIndex;
            loadedToneRowId = toneRowId;
        }
    }

    /**
     * Replaces the preset (a tone from My Tones or the cloud); online it is sent to the amp.
     */
    public void loadPresetBlob(final byte[] blob, long toneRowId) {
        // The buffer changes at once, before the device is reached, so reads on the caller's
        // thread already see the new tone.
        replacePreset(parse(blob), -1, toneRowId);
        sendToDevice(new Runnable() {
            @Override
            public void run() {
                // The same byte array is sent later on the write thread; it is skipped when the
                // amp is not online at that moment.
                deviceLibrary.sendPreset(blob);
            }
        });
        if (notificationListener != null) {
            notificationListener.presetChanged();
        }
    }

    /** The current preset in the blob format, with its HD flag. */
    public byte[] getPresetBlob() {
        // The HD check runs first because it reads models outside the lock; presetLock is
        // reentrant, so nesting would also work.
        boolean hd = isHDPreset();
        synchronized (presetLock) {
            // The flag is written into the buffer itself, so it stays in later blobs; dirty is not
            // touched.
            preset.addProperty("hd", hd);
            return preset.toString().getBytes(UTF8);
        }
    }

    /** The buffer was stored as this My Tones row: it is the loaded tone and no longer dirty. */
    public void markSavedAsTone(long toneRowId) {
        synchronized (presetLock) {
            loadedToneRowId = toneRowId;
            dirty = false;
        }
    }

    /** Stores the preset in the amp's slot; false offline or when the amp refuses. */
    public boolean saveToHardwarePreset(int index) {
        // Unlike the *Async writes, this call runs on the caller's thread and waits for the
        // library's answer.
        if (!hasConnectedSppAndIsOnline()) {
            return false;
        }
        // The stored blob includes the HD flag written by getPresetBlob.
        if (deviceLibrary.storePreset(index, getPresetBlob()) != DeviceLibrary.OK) {
            return false;
        }
        synchronized (presetLock) {
            // Only after the amp reports OK does the buffer count as that slot's preset and as
            // saved.
            hardwarePresetIndex = index;
            dirty = false;
        }
        return true;
    }

    // MARK: - Processors

    /** All processors, sorted by getSortWeight. */
    public LinkedList<ProcessorViewDescription> getProcessorsViewsDescriptions() {
        LinkedList<ProcessorViewDescription> descriptions = new LinkedList<ProcessorViewDescription>();
        synchronized (presetLock) {
            // Each processor object must have id, model, enabled, post and ui; a missing key
            // throws. An unknown model id yields a null model in the description.
            for (JsonElement element : preset.getAsJsonArray("processors")) {
                JsonObject processor = element.getAsJsonObject();
                descriptions.add(new ProcessorViewDescription(processor.get("id").getAsString(),
                        assets.getProcessorBySymbolicId(processor.get("model").getAsString()),
                        processor.get("enabled").getAsBoolean(),
                        processor.get("post").getAsBoolean(),
                        processor.get("ui").getAsBoolean()));
            }
        }
        // Sorting runs after the lock is released. Collections.sort is stable, so processors with
        // equal weights keep their order from the preset.
        Collections.sort(descriptions, new Comparator<ProcessorViewDescription>() {
            @Override
            public int compare(ProcessorViewDescription a, ProcessorViewDescription b) {
                return a.getSortWeight() - b.getSortWeight();
            }
        });
        return descriptions;
    }

    public ProcessorModel getProcessorModel(String processorNameId) {
        synchronized (presetLock) {
            JsonObject processor = findProcessor(preset, processorNameId);
            // Returns null when the processor id is not in the preset, and also when its model id
            // is unknown to the assets.
            return processor == null ? null : assets.getProcessorBySymbolicId(processor.get("model").getAsString());
        }
    }

    public boolean isProcessorEnabled(String processorNameId) {
        synchronized (presetLock) {
            return findProcessor(preset, processorNameId).get("enabled").getAsBoolean();
        }
    }

    public Boolean getProcessorTempoSyncParamValue(String processorNameId) {
        return (Boolean) getProcessorParamValue(processorNameId, TEMPO_SYNC);
    }

    /**
     * Boolean for bool params, Long for int params, Float for float params; null when absent.
     */
    public Object getProcessorParamValue(String processorNameId, String paramSymbolicId) {
        // readValue finds the JSON holder and key for the pair; the type from the model decides
        // how a number is returned.
        JsonElement value = readValue(processorNameId, paramSymbolicId);
        if (value == null) {
            return null;
        }
        // Worked example: a stored 1 comes back as true for "bool", 1L for "int", and 1.0f when
        // the type is "float" or unknown.
        return toValue(value, paramType(processorNameId, paramSymbolicId));
    }

    public void setProcessorParamValueAsync(String processorNameId, String paramSymbolicId, Object value) {
        // A model change is not a single value, because it resets the processor's params, so it
        // takes its own path.
        if (paramSymbolicId.equals("@model")) {
            setProcessorModel(processorNameId, (String) value);
        } else {
            // Example: an Integer 3 for a "float" param is stored and sent as 3.0f, and a 0 for a
            // "bool" param becomes false.
            writePresetValue(processorNameId, paramSymbolicId,
                    coerce(value, paramType(processorNameId, paramSymbolicId)));
        }
    }

    public void setProcessorTempoSyncParamValueAsync(String processorNameId, boolean tempoSync) {
        writePresetValue(processorNameId, TEMPO_SYNC, tempoSync);
    }

    public void setProcessorEnabledAsync(String processorNameId, boolean enabled) {
        writePresetValue(processorNameId, "@enabled", enabled);
    }

    /**
     * A new model for the processor: its params start at the model's defaults (tempo sync kept).
     */
    private void setProcessorModel(final String processorNameId, final String modelSymbolicId) {
        final ProcessorModel model = assets.getProcessorBySymbolicId(modelSymbolicId);
        final JsonObject params = new JsonObject();
        synchronized (presetLock) {
            JsonObject processor = findProcessor(preset, processorNameId);
            // Read before params is replaced, because the new model's param list does not include
            // tempo sync.
            JsonElement tempoSync = processor.getAsJsonObject("params").get(TEMPO_SYNC);
            for (Param param : model.getParams()) {
                // Each param starts at Utils.getDefaultVal for that param and is stored in the
                // JSON form toJson gives it.
                params.add(param.symbolicID, toJson(Utils.getDefaultVal(param)));
            }
            if (tempoSync != null) {
                params.add(TEMPO_SYNC, tempoSync);
            }
            // The model id and the fresh params are set together under the lock, so no reader sees
            // the new model with the old params.
            processor.addProperty("model", modelSymbolicId);
            processor.add("params", params);
            dirty = true;
        }
        sendToDevice(new Runnable() {
            @Override
            public void run() {
                // The amp gets the model first, then every param from the new set. toValue with a
                // null type sends numbers as Float and booleans as Boolean.
                deviceLibrary.setPresetValue(processorNameId, "@model", modelSymbolicId);
                for (Map.Entry<String, JsonElement> param : params.entrySet()) {
                    deviceLibrary.setPresetValue(processorNameId, param.getKey(), toValue(param.getValue(), null));
                }
            }
        });
        if (notificationListener != null) {
            // Only the model change is announced, as a local edit; the reset params raise no
            // events of their own.
            notificationListener.presetParameterChanged(processorNameId, "@model", modelSymbolicId, false);
        }
    }

    /**
     * Moves a processor in the signal chain before another one ("" = to the end). The moved
     * processor is post when it ends up after the amp; the fx processors are renumbered fx1..fx4
     * in signal order (foot switches and tweak follow), and FxReorderedEvent carries old -> new.
     * Online the amp must accept the new chain first; false leaves the buffer unchanged.
     */
    public boolean moveProcessor(String movedProcessorId, String beforeProcessorId) {
        // Filled while renumbering and handed to the listener after the lock is released.
        HashMap<String, String> renames = new HashMap<String, String>();
        synchronized (presetLock) {
            // The work happens on a deep copy made by reserializing the buffer. Any early return,
            // or a refusal from the amp, leaves the preset as it was.
            JsonObject candidate = parse(preset.toString().getBytes(UTF8));
            List<JsonObject> chain = new ArrayList<JsonObject>();
            for (JsonElement element : candidate.getAsJsonArray("processors")) {
                chain.add(element.getAsJsonObject());
            }
            JsonObject moved = findProcessor(candidate, movedProcessorId);
            if (moved == null) {
                return false;
            }
            // The target index is computed after the moved processor is removed. A before-id equal
            // to the moved id is then not found, and indexOf(null) gives -1, so the move fails.
            chain.remove(moved);
            int to = beforeProcessorId.length() == 0 ? chain.size() : chain.indexOf(findProcessor(candidate, beforeProcessorId));
            if (to < 0) {
                return false;
            }
            chain.add(to, moved);
            int ampIndex = chain.indexOf(findProcessor(candidate, "amp"));
            // Trace: chain [fx1, amp, fx2, fx3] with fx1 moved to the end gives [amp, fx2, fx3,
            // fx1]. That makes to 3 and ampIndex 0, so fx1 becomes post.
            moved.addProperty("post", ampIndex >= 0 && to > ampIndex);

            int fxNumber = 1;
            JsonArray processors = new JsonArray();
            for (JsonObject processor : chain) {
                String id = processor.get("id").getAsString();
                // String.matches needs the whole id to match, so only fx1 to fx4 are renumbered.
                // Every matching id gets an entry in renames, even when it keeps its number. In
                // the trace above, renames becomes fx2 to fx1, fx3 to fx2 and fx1 to fx3.
                if (id.matches("fx[1-4]")) {
                    String newId = "fx" + fxNumber++;
                    renames.put(id, newId);
                    processor.addProperty("id", newId);
                }
                processors.add(processor);
            }
            candidate.add("processors", processors);
            JsonObject footswitches = candidate.getAsJsonObject("footswitches");
            // Foot switches assigned to a renamed fx group follow it; other assignments stay as
            // they are.
            for (Map.Entry<String, JsonElement> fs : footswitches.entrySet()) {
                String group = fs.getValue().getAsString();
                if (renames.containsKey(group)) {
                    fs.setValue(new JsonPrimitive(renames.get(group)));
                }
            }
            JsonObject tweak = candidate.getAsJsonObject("tweak");
            // The tweak target follows a renamed fx group the same way.
            if (renames.containsKey(tweak.get("group").getAsString())) {
                tweak.addProperty("group", renames.get(tweak.get("group").getAsString()));
            }

            // Offline the move is committed without asking the amp. Online the library call is
            // synchronous and runs while presetLock is held, so buffer reads wait for the amp's
            // answer.
            if (hasConnectedSppAndIsOnline()
                    && deviceLibrary.sendReorderedPreset(candidate.toString().getBytes(UTF8)) != DeviceLibrary.OK) {
                Log.d(TAG, "The amp refused moving " + movedProcessorId);
                return false;
            }
            // The buffer is swapped only after every step has succeeded.
            preset = candidate;
            dirty = true;
        }
        if (notificationListener != null) {
            notificationListener.fxReordered(renames);
        }
        return true;
    }

    // MARK: - Global values

    public String getFootSwitchGroup(String fsGroupSymbolicId) {
        return readGlobalString(fsGroupSymbolicId);
    }

    /** "" unassigns the foot switch. */
    public void setFootSwitchGroupAsync(String fsGroupSymbolicId, String processorNameId) {
        // "@fs…" params are stored in the preset's "footswitches" object under the param name
        // itself, for example "@fs1".
        writePresetValue(GLOBAL, fsGroupSymbolicId, processorNameId);
    }

    public float getTempo() {
        synchronized (presetLock) {
            // Reads the top-level "tempo" key directly; "@tempo" writes map to the same key.
            return preset.get("tempo").getAsFloat();
        }
    }

    public void setTempoAsync(float tempo) {
        writePresetValue(GLOBAL, "@tempo", tempo);
    }

    public String getTweakGroup() {
        return readGlobalString("@tweakgroup");
    }

    public String getTweakParam() {
        return readGlobalString("@tweakparam");
    }

    public Float getTweakMinValue() {
        return readGlobalFloat("@tweakmin");
    }

    public Float getTweakMaxValue() {
        return readGlobalFloat("@tweakmax");
    }

    public void setTweakParamAsync(String processorNameId, String paramSymbolicId) {
        // Two separate writes: each is queued for the device and each raises tweakAssignChanged.
        writePresetValue(GLOBAL, "@tweakgroup", processorNameId);
        writePresetValue(GLOBAL, "@tweakparam", paramSymbolicId);
    }

    public void setTweakMinValueAsync(float min) {
        writePresetValue(GLOBAL, "@tweakmin", min);
    }

    public void setTweakMaxValueAsync(float max) {
        writePresetValue(GLOBAL, "@tweakmax", max);
    }

    public Boolean getPedal2Assign() {
        JsonElement value = readValue(GLOBAL, "@pedal2");
        // Null when the preset has no top-level "pedal2" key.
        return value == null ? null : value.getAsBoolean();
    }

    public void setPedal2AssignAsync(boolean assigned) {
        writePresetValue(GLOBAL, "@pedal2", assigned);
    }

    // MARK: - Meta

    public String getMetaName() {
        return getMetaValue("name");
    }

    /** Keys as in the blob's "meta": name, song, style, subStyle, notes, band, guitarist, author. */
    public String getMetaValue(String key) {
        synchronized (presetLock) {
            JsonElement value = preset.getAsJsonObject("meta").get(key);
            return value == null ? null : value.getAsString();
        }
    }

    public void setMetaAsync(String name, String song, String style, String subStyle, String notes,
                             String band, String guitarist, String author) {
        // A new object replaces the whole "meta" entry, so keys not listed here are dropped from
        // the buffer.
        final JsonObject meta = new JsonObject();
        meta.addProperty("name", name);
        meta.addProperty("song", song);
        meta.addProperty("style", style);
        meta.addProperty("subStyle", subStyle);
        meta.addProperty("notes", notes);
        meta.addProperty("band", band);
        meta.addProperty("guitarist", guitarist);
        meta.addProperty("author", author);
        synchronized (presetLock) {
            preset.add("meta", meta);
            dirty = true;
        }
        sendToDevice(new Runnable() {
            @Override
            public void run() {
                // Each meta field goes to the device as its own value in the "meta" group, in the
                // object's insertion order.
                for (Map.Entry<String, JsonElement> entry : meta.entrySet()) {
                    deviceLibrary.setPresetValue("meta", entry.getKey(), entry.getValue().getAsString());
                }
            }
        });
        if (notificationListener != null) {
            notificationListener.presetMetaChanged();
        }
    }

    /**
     * "OK" when the preset can be saved, else the message to show.
     */
    public String getValidationStatusForSaving(Context context) {
        String name = getMetaName();
        // A name made only of whitespace fails the same way as a missing name.
        if (name == null || name.trim().length() == 0) {
            return context.getString(R.string.device_validation_empty_name);
        }
        // Callers compare with this literal; every other result is a message to show.
        return "OK";
    }

    // MARK: - State

    public boolean isDirty() {
        synchronized (presetLock) {
            return dirty;
        }
    }

    /** True while online with the buffer holding one of the amp's stored presets. */
    public boolean isHardwarePresetLoaded() {
        // The slot index is kept from the last device load even after going offline, so the online
        // check is needed too.
        return hasConnectedSppAndIsOnline() && getHardwareLoadedPresetIndex() >= 0;
    }

    public int getHardwareLoadedPresetIndex() {
        synchronized (presetLock) {
            return hardwarePresetIndex;
        }
    }

    /** The My Tones row the buffer was loaded from, -1 for none. */
    public long getLoadedToneRowid() {
        synchronized (presetLock) {
            return loadedToneRowId;
        }
    }

    /** True when any processor's model is HD. */
    public boolean isHDPreset() {
        // Model ids are collected under the lock and looked up outside it. Unknown ids do not
        // count as HD.
        List<String> models = new ArrayList<String>();
        synchronized (presetLock) {
            for (JsonElement element : preset.getAsJsonArray("processors")) {
                models.add(element.getAsJsonObject().get("model").getAsString());
            }
        }
        for (String symbolicId : models) {
            ProcessorModel model = assets.getProcessorBySymbolicId(symbolicId);
            if (model != null && model.isHD()) {
                return true;
            }
        }
        return false;
    }

    public boolean isFootPedalConnected() {
        return hasConnectedSppAndIsOnline() && deviceLibrary.isFootPedalConnected();
    }

    // MARK: - Device settings

    /** The setting as the device holds it; null when the device has no such setting. */
    public Object getDeviceSettingParamValue(String name) {
        return GetDeviceSetting(name);
    }

    /** Written to the device (the offline device while offline), off the UI thread. */
    public void setDeviceSettingParamValueAsync(final String name, final Object value) {
        // Posted directly rather than through sendToDevice, so it also runs while offline. A
        // status other than OK is only logged; no listener is told.
        deviceWriteHandler.post(new Runnable() {
            @Override
            public void run() {
                int status = deviceLibrary.setSetting(name, value);
                if (status != DeviceLibrary.OK) {
                    Log.d(TAG, "Setting " + name + " not written: " + status);
                }
            }
        });
    }

    public void setTapTempoLEDAsync(boolean on) {
        setDeviceSettingParamValueAsync(TAP_TEMPO_LED, on);
    }

    public boolean getTapTempoLED() {
        Boolean on = (Boolean) getDeviceSettingParamValue(TAP_TEMPO_LED);
        // A missing setting reads as off.
        return on != null && on;
    }

    /** Master volume, 0..1. */
    public float getMasterVolume() {
        Float volume = (Float) getDeviceSettingParamValue(MASTER_VOLUME);
        // A missing setting reads as 0.
        return volume == null ? 0f : volume;
    }

    public void setMasterVolumeAsync(float volume) {
        setDeviceSettingParamValueAsync(MASTER_VOLUME, volume);
    }

    // MARK: - Notifications from the device library

    @Override
    protected void deviceSettingChangedNotification(String name, Object value) {
        // Only these two settings reach the listener; other names are dropped.
        if (notificationListener == null) {
            return;
        }
        if (name.equals("VariaxConnected")) {
            // The value must be a Long, or the cast throws.
            notificationListener.variaxConnected((Long) value);
        } else if (name.equals(MASTER_VOLUME)) {
            notificationListener.volumeChanged();
        }
    }

    @Override
    protected void presetValueChangedNotification(String group, String param, Object value) {
        // The amp already holds this value, so it goes into the buffer and is announced with
        // onDevice true but is not queued back to the device. The buffer still becomes dirty.
        storeValue(group, param, value);
        notifyChange(group, param, value, true);
    }

    @Override
    protected void presetSelectedNotification(int index) {
        // The selected slot is read back from the library through loadFromDevice instead of from
        // the passed index. The buffer is replaced without changes, so edits that were not saved
        // are discarded.
        loadFromDevice();
        if (notificationListener != null) {
            notificationListener.devicePresetChanged();
            notificationListener.presetChanged();
        }
    }

    @Override
    protected void footPedalChangedNotification(boolean connected) {
        if (notificationListener != null) {
            notificationListener.footPedalChanged(connected);
        }
    }

    @Override
    protected void tunerEngagedNotification() {
        if (tunerListener != null) {
            tunerListener.tunerEngaged();
        }
    }

    @Override
    protected void tunerReadingNotification(String note, float cents) {
        if (tunerListener != null) {
            tunerListener.tunerReading(note, cents);
        }
    }

    // MARK: - Writing values

    private void writePresetValue(final String group, final String param, final Object value) {
        // The order is store, queue, notify, so listeners already read the new value from the
        // buffer when they are told.
        storeValue(group, param, value);
        sendToDevice(new Runnable() {
            @Override
            public void run() {
                deviceLibrary.setPresetValue(group, param, value);
            }
        });
        notifyChange(group, param, value, false);
    }

    private void storeValue(String group, String param, Object value) {
        synchronized (presetLock) {
            // write does nothing when the target processor is missing.
            write(preset, group, param, value);
            dirty = true;
        }
    }

    private void notifyChange(String group, String param, Object value, boolean onDevice) {
        if (notificationListener == null) {
            return;
        }
        // Tweak and pedal2 assignments get their own event instead of a parameter event.
        if (param.startsWith("@tweak") || param.equals("@pedal2")) {
            notificationListener.tweakAssignChanged();
        } else {
            notificationListener.presetParameterChanged(group, param, value, onDevice);
        }
    }

    /** Runs the write on the device-write thread if the amp is online by then. */
    private void sendToDevice(final Runnable write) {
        deviceWriteHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the write runs, not when it is posted. Edits made offline never
                // reach the amp later, and a queued write is dropped if the link goes down first.
                if (hasConnectedSppAndIsOnline()) {
                    write.run();
                }
            }
        });
    }

    // MARK: - The preset JSON

    private JsonElement readValue(String group, String param) {
        synchronized (presetLock) {
            return read(preset, group, param);
        }
    }

    private String readGlobalString(String param) {
        JsonElement value = readValue(GLOBAL, param);
        return value == null ? null : value.getAsString();
    }

    private Float readGlobalFloat(String param) {
        JsonElement value = readValue(GLOBAL, param);
        return value == null ? null : value.getAsFloat();
    }

    private static JsonObject parse(byte[] blob) {
        // Decodes the bytes as UTF-8; a top-level value that is not an object throws.
        return new JsonParser().parse(new String(blob, UTF8)).getAsJsonObject();
    }

    private static JsonObject findProcessor(JsonObject preset, String processorNameId) {
        // A linear scan returns the first processor with that id, or null.
        for (JsonElement element : preset.getAsJsonArray("processors")) {
            if (element.getAsJsonObject().get("id").getAsString().equals(processorNameId)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonElement read(JsonObject preset, String group, String param) {
        JsonObject holder = holder(preset, group, param);
        return holder == null ? null : holder.get(key(group, param));
    }

    private static void write(JsonObject preset, String group, String param, Object value) {
        JsonObject holder = holder(preset, group, param);
        if (holder != null) {
            holder.add(key(group, param), toJson(value));
        }
    }

    /**
     * Where a (group, param) value lives: "global" values in the preset's top level, "footswitches"
     * or "tweak"; a processor's "@enabled"/"@model" in the processor, its other params in "params".
     */
    private static JsonObject holder(JsonObject preset, String group, String param) {
        // Examples: ("global", "@tweakmin") goes to the tweak object, ("global", "@tempo") to the
        // preset's top level, ("fx1", "@enabled") to the fx1 processor, and ("fx1", "x") to fx1's
        // params.
        if (group.equals(GLOBAL)) {
            if (param.startsWith("@fs")) {
                return preset.getAsJsonObject("footswitches");
            }
            if (param.startsWith("@tweak")) {
                return preset.getAsJsonObject("tweak");
            }
            return preset;
        }
        // Any group other than "global" is taken as a processor id; an unknown id yields null, and
        // reads and writes then do nothing.
        JsonObject processor = findProcessor(preset, group);
        if (processor == null) {
            return null;
        }
        if (param.equals("@enabled") || param.equals("@model")) {
            return processor;
        }
        return processor.getAsJsonObject("params");
    }

    private static String key(String group, String param) {
        if (group.equals(GLOBAL)) {
            // The editor's "@" names map to the JSON keys; for example "@tweakmin" is stored as
            // "min" inside "tweak".
            if (param.equals("@tempo")) return "tempo";
            if (param.equals("@pedal2")) return "pedal2";
            if (param.equals("@tweakgroup")) return "group";
            if (param.equals("@tweakparam")) return "param";
            if (param.equals("@tweakmin")) return "min";
            if (param.equals("@tweakmax")) return "max";
            // Other global params, including "@fs…", keep their own names as keys.
            return param;
        }
        if (param.equals("@enabled")) return "enabled";
        if (param.equals("@model")) return "model";
        return param;
    }

    /** "float", "int" or "bool" from the processor's model; "bool" for tempo sync; null if unknown. */
    private String paramType(String processorNameId, String paramSymbolicId) {
        // These two are always boolean, whatever the model says.
        if (paramSymbolicId.equals(TEMPO_SYNC) || paramSymbolicId.equals("@enabled")) {
            return "bool";
        }
        // getProcessorModel takes presetLock itself; callers here do not hold it.
        ProcessorModel model = getProcessorModel(processorNameId);
        if (model != null) {
            for (Param param : model.getParams()) {
                if (param.symbolicID.equals(paramSymbolicId)) {
                    return param.type;
                }
            }
        }
        return null;
    }

    private static Object coerce(Object value, String type) {
        // Only Numbers are converted; Booleans and Strings pass through unchanged, as do all
        // values whose type is null. Any nonzero number counts as true.
        if ("bool".equals(type) && value instanceof Number) {
            return ((Number) value).floatValue() != 0f;
        }
        if ("int".equals(type) && value instanceof Number) {
            return ((Number) value).longValue();
        }
        if ("float".equals(type) && value instanceof Number) {
            return ((Number) value).floatValue();
        }
        return value;
    }

    private static Object toValue(JsonElement element, String type) {
        // Throws for JSON objects or arrays; only primitives are valid values.
        JsonPrimitive value = element.getAsJsonPrimitive();
        if (value.isBoolean()) return value.getAsBoolean();
        if (value.isNumber()) {
            if ("int".equals(type)) return value.getAsLong();
            if ("bool".equals(type)) return value.getAsFloat() != 0f;
            return value.getAsFloat();
        }
        // Strings, such as model ids and foot-switch groups, are returned as they are.
        return value.getAsString();
    }

    private static JsonElement toJson(Object value) {
        if (value instanceof Boolean) return new JsonPrimitive((Boolean) value);
        if (value instanceof Number) return new JsonPrimitive((Number) value);
        // Anything that is not a Boolean or a Number is stored as its string form.
        return new JsonPrimitive(String.valueOf(value));
    }
}
