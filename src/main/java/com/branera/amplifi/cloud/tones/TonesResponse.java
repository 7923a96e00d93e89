/*
 * Wraps the parsed tone list and never hands out null: a missing list yields a new empty list on
 * each call.
 */
package com.branera.amplifi.cloud.tones;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer to a tone search (getTones, getTonesForSong): the matching tones, best first.
 */
public class TonesResponse {

    private List<Tone> tones;

    /** Never null. */
    public List<Tone> getTones() {
        return tones != null ? tones : new ArrayList<Tone>();
    }
}
