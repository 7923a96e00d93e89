package com.branera.amplifi.cloud.privacypolicy;

/**
 * Text the cloud keeps under a reference key, e.g. the privacy policy under "privacypolicy_body".
 */
public class PrivacyPolicyResponse {

    private String refKey;

    private String body;

    public String getRefKey() {
        return refKey;
    }

    /** The text itself (may contain simple HTML). */
    public String getBody() {
        return body;
    }
}
