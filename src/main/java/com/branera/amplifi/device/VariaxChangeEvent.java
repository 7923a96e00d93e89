/*
 * Event carrying a Variax connection status: -1 means disconnected and any other value connected.
 * A null status makes isVariaxConnected throw.
 */
package com.branera.amplifi.device;

public class VariaxChangeEvent {

    private final Long variaxConnectionStatus;

    public VariaxChangeEvent(Long variaxConnectionStatus) {
        this.variaxConnectionStatus = variaxConnectionStatus;
    }

    public Long getVariaxConnectionStatus() {
        return variaxConnectionStatus;
    }

    public boolean isVariaxConnected() {
        return variaxConnectionStatus.longValue() != -1;
    }
}
