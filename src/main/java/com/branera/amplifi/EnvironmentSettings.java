package com.branera.amplifi;

/**
 * Settings that depend on hardware (device type).
 */
public class EnvironmentSettings {


    //MIDI and asset related
    public static final long EDLIB_DEVICE_ID = 0x200004L;

    public static final String APP_PACKAGE = "com.branera.firehawk";

    /**
     * Builds a fresh one-element array on each call, so a caller changing it affects no one else.
     */
    public static long[] getSupportedMidiIDsForPresets() {
        return new long[]{EDLIB_DEVICE_ID};
    }



    //Authenticator
    public static final String AUTHENTICATOR_ACCOUNT_TYPE = APP_PACKAGE + ".account";

    /**
     * Derived from APP_PACKAGE, giving "com.branera.firehawk.provider".
     */
    public static final String PROVIDER_AUTHORITY = APP_PACKAGE + ".provider";

    public static final String USER_ACCOUNT = "FirehawkAccount";


    // Firmware related
    public static final int MIN_SUPPORTED_FIRMWARE_VERSION = 0x01100000;
    public static final int OFFLINE_DEVICE_FIRMWARE_VER = 0;


	//Cloud getTones call related:

    public static boolean shouldGetAllCompatiblePresetsFromServer() { return true; }
}
