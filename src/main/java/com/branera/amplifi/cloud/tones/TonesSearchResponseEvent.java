/*
 * Carries a search result, or null for a failure, to bus subscribers. isSuccess tells the two
 * apart, and getTones returns an empty list on failure, so subscribers can render the list either
 * way.
 */
package com.branera.amplifi.cloud.tones;

import java.util.ArrayList;
import java.util.List;

/**
 * Posted on the bus when a tone search finishes. A failed search carries no response.
 */
public class TonesSearchResponseEvent {

    private final TonesResponse tonesResponse;

    public TonesSearchResponseEvent(TonesResponse tonesResponse) {
        this.tonesResponse = tonesResponse;
    }

    public boolean isSuccess() {
        return tonesResponse != null;
    }

    /** The tones found; empty when the search failed. */
    public List<Tone> getTones() {
        return tonesResponse != null ? tonesResponse.getTones() : new ArrayList<Tone>();
    }
}
