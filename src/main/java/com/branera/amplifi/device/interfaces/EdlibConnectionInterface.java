/*
 * Three callbacks, one for each outcome: connected, disconnected, or a failed attempt.
 */
package com.branera.amplifi.device.interfaces;

/**
 * The device library's connection notifications, as the scenarios handle them.
 */
public interface EdlibConnectionInterface {

    void onEdlibConnect();

    void onEdlibDisconnect();

    void onEdlibConnectFailed();
}
