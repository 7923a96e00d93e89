package com.branera.amplifi.cloud.sync;

/**
 * What a local tone row still has to send to the cloud. The ordinal is stored in the sync_op
 * column (0, the column default, is NONE), so constants may only be appended.
 */
public enum SyncOp {
    /** In step with the cloud. */
    NONE,
    /** Created locally, not uploaded yet. */
    ADDED,
    /** Changed locally since the last upload. */
    UPDATED,
    /** Deleted locally; hidden from the tone list until the cloud copy is deleted. */
    DELETED
}
