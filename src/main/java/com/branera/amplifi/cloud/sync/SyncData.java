package com.branera.amplifi.cloud.sync;

import com.branera.amplifi.cloud.tones.Tone;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the user's cloud tones, each with its preset data.
 */
public class SyncData {

    private List<Tone> tones;

    private int total;

    /** Never null. */
    public List<Tone> getTones() {
        return tones != null ? tones : new ArrayList<Tone>();
    }

    /** How many tones the user has in all, whatever the page size. */
    public int getTotal() {
        return total;
    }
}
