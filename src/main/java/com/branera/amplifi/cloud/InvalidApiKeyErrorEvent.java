package com.branera.amplifi.cloud;

/**
 * Posted on the bus when the cloud refuses the app's API key (HTTP 403).
 */
public class InvalidApiKeyErrorEvent {

    /** HTTP status the cloud answers with for an unknown API key. */
    public static final int HTTP_STATUS = 403;
}
