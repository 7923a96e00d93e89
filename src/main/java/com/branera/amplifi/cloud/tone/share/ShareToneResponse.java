package com.branera.amplifi.cloud.tone.share;

/**
 * Answer to shareTone.
 */
public class ShareToneResponse {
}
