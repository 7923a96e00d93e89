/*
 * Event carrying the new destination of four FX slots, copied from the map's "fx1" to "fx4" keys
 * at construction. A missing key makes its getter return null, and later map changes don't affect
 * the event.
 */
package com.branera.amplifi.device;

import java.util.HashMap;

public class FxReorderedEvent {

    private String fx1Dest;
    private String fx2Dest;
    private String fx3Dest;
    private String fx4Dest;

    public FxReorderedEvent(HashMap<String, String> newFxGroups) {
        super();
        this.fx1Dest = newFxGroups.get("fx1");
        this.fx2Dest = newFxGroups.get("fx2");
        this.fx3Dest = newFxGroups.get("fx3");
        this.fx4Dest = newFxGroups.get("fx4");
    }

    public String getFx1Dest() {
        return fx1Dest;
    }

    public String getFx2Dest() {
        return fx2Dest;
    }

    public String getFx3Dest() {
        return fx3Dest;
    }

    public String getFx4Dest() {
        return fx4Dest;
    }
}
