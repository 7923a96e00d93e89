// Stand-in for the amps in Bluetooth range: a registry of simulated amps by Bluetooth address,
// which the device library stand-in reaches when it opens a link to an address.
package standin.amp;

import java.util.HashMap;
import java.util.Map;

public final class AmpStandIn {

    private static final Map<String, SimulatedAmp> amps = new HashMap<String, SimulatedAmp>();

    private AmpStandIn() {
    }

    /**
     * Registers an amp (replacing one at the same address). It starts reachable, not bricked,
     * with no stored presets: the device library gives a blank amp its factory preset on first open.
     */
    public static synchronized SimulatedAmp add(String address, long midiId, int firmwareVersion) {
        SimulatedAmp amp = new SimulatedAmp(midiId, firmwareVersion);
        amps.put(address, amp);
        return amp;
    }

    public static synchronized SimulatedAmp get(String address) {
        return amps.get(address);
    }

    /** Forgets every amp. */
    public static synchronized void reset() {
        amps.clear();
    }
}
