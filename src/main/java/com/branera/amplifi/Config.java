package com.branera.amplifi;

import retrofit.RestAdapter;

/**
 * Build-time switches of the app.
 */
public class Config {

    /**
     * When true, the server address saved in the account settings (or the staging endpoint
     * resource) is used instead of the production endpoint.
     */
    public static final boolean ENABLE_STAGING_ENV = false;

    /**
     * How much of each cloud request the REST clients write to the log.
     */
    public static final RestAdapter.LogLevel RETROFIT_LOG_LEVEL =
            BuildConfig.DEBUG ? RestAdapter.LogLevel.BASIC : RestAdapter.LogLevel.NONE;
}
