/*
 * Carries the fetched text; when the answer has no body field, Gson leaves it null and getBody
 * returns null.
 */
package com.branera.amplifi.cloud.privacypolicy;

/**
 * Text the cloud keeps under a reference key, e.g. the privacy policy under "privacypolicy_body".
 */
public class PrivacyPolicyResponse {

    private String body;

    /** The text itself (may contain simple HTML). */
    public String getBody() {
        return body;
    }
}
