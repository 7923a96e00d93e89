package com.branera.amplifi.cloud.tone.delete;

/**
 * Answer to deleteTone.
 */
public class DeleteToneResponse {
}
