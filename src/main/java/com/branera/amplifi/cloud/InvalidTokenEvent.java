/*
 * Recognises a Retrofit failure as a refused token by its HTTP status, so a caller can post this
 * event and send the user back to login.
 */
package com.branera.amplifi.cloud;

import retrofit.RetrofitError;

/**
 * Posted on the bus when the cloud refuses the user's token (HTTP 401): the user has to log in
 * again.
 */
public class InvalidTokenEvent {

    /** HTTP status the cloud answers with for a missing, unknown or expired token. */
    public static final int HTTP_STATUS = 401;

    /** Whether the failed call was refused for the token. */
    public static boolean isCausedBy(RetrofitError e) {
        // A network failure carries no response, so it never counts as a refused token.
        return e.getResponse() != null && e.getResponse().getStatus() == HTTP_STATUS;
    }
}
