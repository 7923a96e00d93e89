package com.branera.amplifi.cloud.tone.rate;

/**
 * Answer to rateTone and clearRateTone; a failed rating throws instead.
 */
public class ToneRatingResponse {
}
