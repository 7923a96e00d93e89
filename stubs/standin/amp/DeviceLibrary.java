// Stand-in for the amp's device library (the native library the app drives over the amp's SPP link).
// It keeps the device state the app edits: offline, a virtual device built from the default preset
// and the symbol tables handed over at offline init; online, the amp reached through AmpStandIn by
// Bluetooth address. Calls return the library's result codes; notifications come back on the
// library's own thread, as a device library's callbacks do.
package standin.amp;

import android.os.Handler;
import android.os.HandlerThread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

public class DeviceLibrary {

    public static final int OK = 0;
    public static final int OK_ALREADY_OPEN = 1;
    public static final int ERR_FIRMWARE_BELOW_MINIMUM = -9100;
    public static final int ERR_BRICKED = -9101;
    public static final int ERR_UNREACHABLE = -9001;
    public static final int ERR_NOT_OPEN = -9002;
    public static final int ERR_REFUSED = -9003;
    public static final int ERR_UNKNOWN_SETTING = -9004;
    public static final int ERR_BAD_IMAGE = -9005;
    public static final int ERR_BAD_RESOURCES = -9006;

    public static final int MODE_NORMAL = 0;
    public static final int MODE_FIRMWARE_UPDATE = 2;

    private static final String DEFAULT_PRESET = "default_preset_AEON.json";
    private static final String SYMBOL_TABLE_SUFFIX = ".bin";

    /** The library's notifications, delivered on its own thread. */
    public interface Callbacks {
        /** Result of an open or of the offline init; 0 = connected. */
        void connectNotification(long status);

        /** The open mode was closed, or the link was lost. */
        void disconnectNotification();

        void settingChanged(String name, Object value);

        /** A preset value changed on the amp: group is a processor id or "global". */
        void presetValueChanged(String group, String param, Object value);

        /** The amp loaded another of its stored presets. */
        void presetSelected(int index);

        void footPedalChanged(boolean connected);

        void tunerEngaged();

        void tunerReading(String note, float cents);

        void firmwareUpdateProgress(int percent);

        void firmwareUpdateFinished(boolean success);
    }

    /** One symbol table: the device settings a product has, with their types and defaults. */
    private static class SymbolTable {
        final Map<String, String> types = new HashMap<String, String>();
        final Map<String, Object> defaults = new HashMap<String, Object>();
    }

    private final Callbacks callbacks;
    private final Handler handler;
    private final Map<Long, SymbolTable> symbolTables = new HashMap<Long, SymbolTable>();
    private byte[] defaultPreset;
    private int minFirmwareVersion;
    private SimulatedAmp offlineDevice;
    private SimulatedAmp linkedAmp;
    private int openMode = -1;
    /** An accepted open whose connect notification waits for the amp to answer. */
    private boolean connectHeld;

    private final SimulatedAmp.Listener ampListener = new SimulatedAmp.Listener() {
        @Override
        public void settingChanged(final String name, final Object value) {
            post(new Runnable() { public void run() { callbacks.settingChanged(name, value); } });
        }

        @Override
        public void presetValueChanged(final String group, final String param, final Object value) {
            post(new Runnable() { public void run() { callbacks.presetValueChanged(group, param, value); } });
        }

        @Override
        public void presetSelected(final int index) {
            post(new Runnable() { public void run() { callbacks.presetSelected(index); } });
        }

        @Override
        public void footPedalChanged(final boolean connected) {
            post(new Runnable() { public void run() { callbacks.footPedalChanged(connected); } });
        }

        @Override
        public void tunerEngaged() {
            post(new Runnable() { public void run() { callbacks.tunerEngaged(); } });
        }

        @Override
        public void tunerReading(final String note, final float cents) {
            post(new Runnable() { public void run() { callbacks.tunerReading(note, cents); } });
        }

        @Override
        public void linkLost() {
            synchronized (DeviceLibrary.this) {
                closeLink();
            }
            post(new Runnable() { public void run() { callbacks.disconnectNotification(); } });
        }

        @Override
        public void answered() {
            synchronized (DeviceLibrary.this) {
                if (connectHeld) {
                    connectHeld = false;
                    postConnect(OK);
                }
            }
        }
    };

    public DeviceLibrary(Callbacks callbacks) {
        this.callbacks = callbacks;
        HandlerThread thread = new HandlerThread("DeviceLibrary");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    private void post(Runnable r) {
        handler.post(r);
    }

    private void postConnect(final long status) {
        post(new Runnable() { public void run() { callbacks.connectNotification(status); } });
    }

    // MARK: - Offline

    /**
     * Reads the resources (the default preset and the *.bin symbol tables; other files are not the
     * library's) and builds the offline device for the product. Connect notification follows.
     */
    public synchronized int initOffline(long productId, int minFirmwareVersion, Map<String, byte[]> resources) {
        this.minFirmwareVersion = minFirmwareVersion;
        defaultPreset = resources.get(DEFAULT_PRESET);
        symbolTables.clear();
        for (Map.Entry<String, byte[]> resource : resources.entrySet()) {
            if (resource.getKey().endsWith(SYMBOL_TABLE_SUFFIX)) {
                readSymbolTable(new String(resource.getValue(), SimulatedAmp.UTF8));
            }
        }
        if (defaultPreset == null || !symbolTables.containsKey(productId)) {
            postConnect(ERR_BAD_RESOURCES);
            return ERR_BAD_RESOURCES;
        }
        offlineDevice = new SimulatedAmp(productId, minFirmwareVersion);
        offlineDevice.factoryReset(defaultPreset);
        postConnect(OK);
        return OK;
    }

    /** Lines "product <midi id>" and "<setting name> <long|bool|float|string> <default>"; '#' starts a comment. */
    private void readSymbolTable(String text) {
        SymbolTable table = new SymbolTable();
        try {
            BufferedReader reader = new BufferedReader(new StringReader(text));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split("\\s+", 3);
                if (parts[0].equals("product")) {
                    symbolTables.put(Long.decode(parts[1]), table);
                } else {
                    table.types.put(parts[0], parts[1]);
                    table.defaults.put(parts[0], parseValue(parts[1], parts[2]));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object parseValue(String type, String text) {
        if (type.equals("long")) return Long.valueOf(text);
        if (type.equals("bool")) return Boolean.valueOf(text);
        if (type.equals("float")) return Float.valueOf(text);
        return text;
    }

    // MARK: - Link and open

    /** Opens the SPP link to the amp at this address. */
    public synchronized int openLink(String address) {
        SimulatedAmp amp = AmpStandIn.get(address);
        if (amp == null || !amp.isReachable()) {
            return ERR_UNREACHABLE;
        }
        linkedAmp = amp;
        amp.attach(ampListener);
        return OK;
    }

    /** Drops the SPP link (no notification). */
    public synchronized void closeLink() {
        detachAmp();
        linkedAmp = null;
        openMode = -1;
        connectHeld = false;
    }

    private void detachAmp() {
        if (linkedAmp != null) {
            linkedAmp.detach(ampListener);
        }
    }

    /** Product (MIDI) id of the linked amp, or of the offline device when nothing is linked. */
    public synchronized long getProductId() {
        return linkedAmp != null ? linkedAmp.getMidiId() : offlineDevice.getMidiId();
    }

    /**
     * Opens the linked amp in a mode. Normal mode needs firmware at the minimum given at offline
     * init and an amp that is not bricked; firmware-update mode opens any amp. A blank amp gets the
     * factory (default) preset. Connect notification follows an accepted open, once the amp answers.
     */
    public synchronized int open(int mode, int maxFirmwareVersion) {
        if (linkedAmp == null || !linkedAmp.isReachable()) {
            return ERR_UNREACHABLE;
        }
        if (openMode == mode) {
            return OK_ALREADY_OPEN;
        }
        if (mode == MODE_NORMAL) {
            if (linkedAmp.isBricked()) {
                return ERR_BRICKED;
            }
            if (linkedAmp.getFirmwareVersion() < minFirmwareVersion) {
                return ERR_FIRMWARE_BELOW_MINIMUM;
            }
            if (linkedAmp.isBlank()) {
                linkedAmp.factoryReset(defaultPreset);
            }
        }
        openMode = mode;
        if (linkedAmp.isAnswering()) {
            postConnect(OK);
        } else {
            connectHeld = true;
        }
        return OK;
    }

    /** Leaves the open mode; disconnect notification follows. */
    public synchronized void closeMode() {
        if (openMode != -1) {
            openMode = -1;
            connectHeld = false;
            post(new Runnable() { public void run() { callbacks.disconnectNotification(); } });
        }
    }

    /** The device the app edits: the amp open in normal mode, else the offline device. */
    private SimulatedAmp device() {
        return openMode == MODE_NORMAL && linkedAmp != null ? linkedAmp : offlineDevice;
    }

    public synchronized boolean isOnline() {
        return openMode == MODE_NORMAL && linkedAmp != null;
    }

    // MARK: - Device state

    /** Firmware of the linked amp, or of the offline device when nothing is linked. */
    public synchronized int getFirmwareVersion() {
        return linkedAmp != null ? linkedAmp.getFirmwareVersion() : offlineDevice.getFirmwareVersion();
    }

    public synchronized boolean isFootPedalConnected() {
        return device().isFootPedalConnected();
    }

    /** A device setting, or its symbol-table default when the device has none; null for unknown names. */
    public synchronized Object getSetting(String name) {
        SymbolTable table = symbolTables.get(device().getMidiId());
        if (table == null || !table.types.containsKey(name)) {
            return null;
        }
        Object value = device().getSetting(name);
        return value != null ? value : table.defaults.get(name);
    }

    public synchronized int setSetting(String name, Object value) {
        SymbolTable table = symbolTables.get(device().getMidiId());
        if (table == null || !table.types.containsKey(name)) {
            return ERR_UNKNOWN_SETTING;
        }
        device().writeSetting(name, value);
        return OK;
    }

    public synchronized byte[] getPreset() {
        return device().getPresetBlob();
    }

    public synchronized int getPresetIndex() {
        return device().getCurrentPresetIndex();
    }

    public synchronized int setPresetValue(String group, String param, Object value) {
        device().writePresetValue(group, param, value);
        return OK;
    }

    public synchronized int sendPreset(byte[] blob) {
        device().writePreset(blob);
        return OK;
    }

    /** The preset with its processors moved; the amp may refuse. */
    public synchronized int sendReorderedPreset(byte[] blob) {
        return device().writeReorderedPreset(blob) ? OK : ERR_REFUSED;
    }

    public synchronized int storePreset(int index, byte[] blob) {
        if (!isOnline()) {
            return ERR_NOT_OPEN;
        }
        linkedAmp.storePreset(index, blob);
        return OK;
    }

    // MARK: - Firmware

    /**
     * Checks the image and installs it on the amp open in firmware-update mode, reporting progress,
     * then the end. A bad image is refused and reported as a failed update.
     */
    public synchronized int startFirmwareUpdate(byte[] image) {
        final SimulatedAmp amp = linkedAmp;
        final int version = openMode == MODE_FIRMWARE_UPDATE && amp != null ? FirmwareImage.versionOf(image, amp.getMidiId()) : -1;
        if (version < 0) {
            post(new Runnable() { public void run() { callbacks.firmwareUpdateFinished(false); } });
            return openMode == MODE_FIRMWARE_UPDATE ? ERR_BAD_IMAGE : ERR_NOT_OPEN;
        }
        for (int percent = 0; percent <= 100; percent += 10) {
            final int p = percent;
            post(new Runnable() { public void run() { callbacks.firmwareUpdateProgress(p); } });
        }
        post(new Runnable() {
            public void run() {
                amp.setFirmwareVersion(version);
                amp.setBricked(false);
                callbacks.firmwareUpdateFinished(true);
            }
        });
        return OK;
    }
}
