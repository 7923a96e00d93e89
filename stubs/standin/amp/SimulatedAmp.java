// Stand-in for one amp: its firmware version, bricked/reachable/answering flags, device settings, current and
// stored presets, foot pedal and tuner. Changes made "on the amp itself" (setSetting, setParam,
// selectPreset, engageTuner, sendTunerReading, setFootPedalConnected) are reported to the device
// library session attached to it, as the amp would report them over its link.
package standin.amp;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class SimulatedAmp {

    /** Number of preset slots the amp stores. */
    public static final int PRESET_SLOTS = 8;

    static final Charset UTF8 = Charset.forName("UTF-8");

    /** What the amp reports to the library session it is linked to. */
    interface Listener {
        void settingChanged(String name, Object value);

        void presetValueChanged(String group, String param, Object value);

        void presetSelected(int index);

        void footPedalChanged(boolean connected);

        void tunerEngaged();

        void tunerReading(String note, float cents);

        void linkLost();

        void answered();
    }

    private final long midiId;
    private int firmwareVersion;
    private boolean reachable = true;
    private boolean answering = true;
    private boolean bricked;
    private boolean refuseMoves;
    private boolean footPedalConnected;
    private final Map<String, Object> settings = new HashMap<String, Object>();
    private JsonObject currentPreset;
    private int currentPresetIndex = -1;
    private final JsonObject[] storedPresets = new JsonObject[PRESET_SLOTS];
    private Listener listener;

    SimulatedAmp(long midiId, int firmwareVersion) {
        this.midiId = midiId;
        this.firmwareVersion = firmwareVersion;
    }

    public long getMidiId() {
        return midiId;
    }

    /** Out of reach: a link to it is lost (reported as a disconnect). */
    public void setReachable(boolean reachable) {
        Listener l;
        synchronized (this) {
            this.reachable = reachable;
            l = listener;
        }
        if (!reachable && l != null) {
            l.linkLost();
        }
    }

    public synchronized boolean isReachable() {
        return reachable;
    }

    /** Slow to answer: while false an open is accepted, but its connect notification waits until it answers. */
    public void setAnswering(boolean answering) {
        Listener l;
        synchronized (this) {
            this.answering = answering;
            l = listener;
        }
        if (answering && l != null) {
            l.answered();
        }
    }

    public synchronized boolean isAnswering() {
        return answering;
    }

    public synchronized void setBricked(boolean bricked) {
        this.bricked = bricked;
    }

    public synchronized boolean isBricked() {
        return bricked;
    }

    public synchronized void setFirmwareVersion(int firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public synchronized int getFirmwareVersion() {
        return firmwareVersion;
    }

    public synchronized void setRefuseMoves(boolean refuseMoves) {
        this.refuseMoves = refuseMoves;
    }

    public synchronized boolean isFootPedalConnected() {
        return footPedalConnected;
    }

    // MARK: - Changes made on the amp itself (reported to the app)

    /** A device setting changed on the amp (e.g. a Variax plugged in: "VariaxConnected"). */
    public void setSetting(String name, Object value) {
        writeSetting(name, value);
        Listener l = getListener();
        if (l != null) {
            l.settingChanged(name, value);
        }
    }

    /** A knob turned on the amp: processor param, "@enabled" or "@model", or group "global". */
    public void setParam(String processorId, String paramId, Object value) {
        writePresetValue(processorId, paramId, value);
        Listener l = getListener();
        if (l != null) {
            l.presetValueChanged(processorId, paramId, value);
        }
    }

    /** The user picked another stored preset on the amp. */
    public void selectPreset(int index) {
        synchronized (this) {
            currentPreset = copy(storedPresets[index]);
            currentPresetIndex = index;
        }
        Listener l = getListener();
        if (l != null) {
            l.presetSelected(index);
        }
    }

    public void setFootPedalConnected(boolean connected) {
        synchronized (this) {
            footPedalConnected = connected;
        }
        Listener l = getListener();
        if (l != null) {
            l.footPedalChanged(connected);
        }
    }

    public void engageTuner() {
        Listener l = getListener();
        if (l != null) {
            l.tunerEngaged();
        }
    }

    public void sendTunerReading(String note, float cents) {
        Listener l = getListener();
        if (l != null) {
            l.tunerReading(note, cents);
        }
    }

    // MARK: - State reads

    public synchronized Object getSetting(String name) {
        return settings.get(name);
    }

    /** The value of a processor param ("@enabled", "@model" included) or of a "global" value; null when absent. */
    public synchronized Object getParam(String processorId, String paramId) {
        if (currentPreset == null) {
            return null;
        }
        JsonElement e = PresetPaths.read(currentPreset, processorId, paramId);
        return e == null ? null : PresetPaths.toJava(e);
    }

    /** The amp's current preset (UTF-8 JSON), or null for a blank amp. */
    public synchronized byte[] getPresetBlob() {
        return currentPreset == null ? null : currentPreset.toString().getBytes(UTF8);
    }

    public synchronized int getCurrentPresetIndex() {
        return currentPresetIndex;
    }

    public synchronized byte[] getStoredPreset(int index) {
        return storedPresets[index] == null ? null : storedPresets[index].toString().getBytes(UTF8);
    }

    // MARK: - Writes from the device library (not reported back)

    synchronized void attach(Listener listener) {
        this.listener = listener;
    }

    synchronized void detach(Listener listener) {
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    private synchronized Listener getListener() {
        return listener;
    }

    synchronized boolean isBlank() {
        return currentPreset == null;
    }

    /** Fills every slot with the factory preset and loads slot 0. */
    synchronized void factoryReset(byte[] factoryPreset) {
        for (int i = 0; i < PRESET_SLOTS; i++) {
            storedPresets[i] = parse(factoryPreset);
        }
        currentPreset = parse(factoryPreset);
        currentPresetIndex = 0;
    }

    synchronized void writeSetting(String name, Object value) {
        settings.put(name, value);
    }

    synchronized void writePresetValue(String group, String param, Object value) {
        PresetPaths.write(currentPreset, group, param, value);
    }

    /** The whole current preset replaced (a tone sent from the app); it no longer matches a slot. */
    synchronized void writePreset(byte[] blob) {
        currentPreset = parse(blob);
        currentPresetIndex = -1;
    }

    /** A reordered chain sent from the app; false when the amp refuses moves. */
    synchronized boolean writeReorderedPreset(byte[] blob) {
        if (refuseMoves) {
            return false;
        }
        currentPreset = parse(blob);
        return true;
    }

    synchronized void storePreset(int index, byte[] blob) {
        storedPresets[index] = parse(blob);
        currentPreset = parse(blob);
        currentPresetIndex = index;
    }

    static JsonObject parse(byte[] blob) {
        return new JsonParser().parse(new String(blob, UTF8)).getAsJsonObject();
    }

    private static JsonObject copy(JsonObject o) {
        return o == null ? null : new JsonParser().parse(o.toString()).getAsJsonObject();
    }

    /** Maps (group, param) addresses onto the preset blob's JSON. */
    static final class PresetPaths {
        private PresetPaths() {
        }

        static JsonElement read(JsonObject preset, String group, String param) {
            JsonObject holder = holder(preset, group, param, false);
            return holder == null ? null : holder.get(key(group, param));
        }

        static void write(JsonObject preset, String group, String param, Object value) {
            JsonObject holder = holder(preset, group, param, true);
            if (holder != null) {
                holder.add(key(group, param), toJson(value));
            }
        }

        /** The JSON object holding the value: the processor (or its params), or a part of the preset. */
        private static JsonObject holder(JsonObject preset, String group, String param, boolean create) {
            if (group.equals("global")) {
                if (param.startsWith("@fs")) {
                    return preset.getAsJsonObject("footswitches");
                }
                if (param.startsWith("@tweak")) {
                    return preset.getAsJsonObject("tweak");
                }
                return preset;
            }
            if (group.equals("meta")) {
                return preset.getAsJsonObject("meta");
            }
            for (JsonElement e : preset.getAsJsonArray("processors")) {
                JsonObject processor = e.getAsJsonObject();
                if (processor.get("id").getAsString().equals(group)) {
                    if (param.equals("@enabled") || param.equals("@model")) {
                        return processor;
                    }
                    if (!processor.has("params") && create) {
                        processor.add("params", new JsonObject());
                    }
                    return processor.getAsJsonObject("params");
                }
            }
            return null;
        }

        private static String key(String group, String param) {
            if (group.equals("global")) {
                if (param.equals("@tempo")) return "tempo";
                if (param.equals("@pedal2")) return "pedal2";
                if (param.equals("@tweakgroup")) return "group";
                if (param.equals("@tweakparam")) return "param";
                if (param.equals("@tweakmin")) return "min";
                if (param.equals("@tweakmax")) return "max";
                return param;
            }
            if (param.equals("@enabled")) return "enabled";
            if (param.equals("@model")) return "model";
            return param;
        }

        static JsonElement toJson(Object value) {
            if (value instanceof Boolean) return new JsonPrimitive((Boolean) value);
            if (value instanceof Number) return new JsonPrimitive((Number) value);
            return new JsonPrimitive(String.valueOf(value));
        }

        static Object toJava(JsonElement e) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isBoolean()) return p.getAsBoolean();
            if (p.isNumber()) return p.getAsFloat();
            return p.getAsString();
        }
    }
}
