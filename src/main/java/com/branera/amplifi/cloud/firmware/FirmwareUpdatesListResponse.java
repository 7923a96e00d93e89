/*
 * Holds the cloud's firmware list for one product and picks the update to offer. getNewest scans
 * the list for the highest version, and getNewestAbove compares that version with an amp's.
 */
package com.branera.amplifi.cloud.firmware;

import java.util.Collections;
import java.util.List;

/**
 * Firmware images the cloud offers for one product (device midi id), oldest first.
 */
public class FirmwareUpdatesListResponse {

    /** Null when the cloud knows no firmware for the product. */
    private List<FirmwareUpdate> updates;

    /**
     * The update with the highest version, or null when there is none.
     */
    public FirmwareUpdate getNewest() {
        FirmwareUpdate newest = null;
        // A missing list, meaning no firmware is known, is iterated as empty, so the result is
        // null rather than a NullPointerException.
        for (FirmwareUpdate update : updates != null ? updates : Collections.<FirmwareUpdate>emptyList()) {
            // Strict greater-than keeps the first of equal versions, e.g. versions 3, 5, 5 yield
            // the first 5.
            if (newest == null || update.getVersion() > newest.getVersion()) {
                newest = update;
            }
        }
        return newest;
    }

    /**
     * The newest update when it is newer than firmwareVersion (an amp's), else null.
     */
    public FirmwareUpdate getNewestAbove(int firmwareVersion) {
        FirmwareUpdate newest = getNewest();
        // Equal versions give null. With newest version 5, an amp at 5 is offered nothing and an
        // amp at 4 gets the 5.
        return newest != null && newest.getVersion() > firmwareVersion ? newest : null;
    }

    /**
     * One firmware image. The image at imageUrl starts with "AMPFW", then product id, version and
     * payload length (big-endian ints), the payload, and a CRC32 of everything before it.
     */
    public static class FirmwareUpdate {

        private int version;

        private String versionName;

        private String releaseNotes;

        private String imageUrl;

        /** Same numbering as the amp's firmware version. */
        public int getVersion() {
            return version;
        }

        /** Human readable version, e.g. "1.17.0". */
        public String getVersionName() {
            return versionName;
        }

        /** In the language asked for, or English when there is no such translation. */
        public String getReleaseNotes() {
            return releaseNotes;
        }

        /** Absolute URL of the image; downloading it needs no token. */
        public String getImageUrl() {
            return imageUrl;
        }
    }
}
