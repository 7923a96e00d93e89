package com.branera.amplifi.cloud.sync;

import com.branera.amplifi.cloud.tones.TonesResponse;

/**
 * One page of the user's cloud tones, each with its preset data; the same list a tone search
 * answers with.
 */
public class SyncData extends TonesResponse {
}
