/*
 * Mirrors the nesting of the getMyTones JSON so Gson can parse it; callers walk
 * getResult().getData().getTones(), and result or data is null when absent.
 */
package com.branera.amplifi.cloud.sync;

/**
 * Answer to getMyTones: {"result": {"data": {"tones": [...]}}}.
 */
public class SyncResponse {

    private Result result;

    public Result getResult() {
        return result;
    }

    /**
     * The "result" part of the answer.
     */
    public static class Result {

        private SyncData data;

        public SyncData getData() {
            return data;
        }
    }
}
