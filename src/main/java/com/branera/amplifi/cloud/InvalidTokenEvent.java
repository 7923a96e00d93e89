package com.branera.amplifi.cloud;

/**
 * Posted on the bus when the cloud refuses the user's token (HTTP 401): the user has to log in
 * again.
 */
public class InvalidTokenEvent {

    /** HTTP status the cloud answers with for a missing, unknown or expired token. */
    public static final int HTTP_STATUS = 401;
}
