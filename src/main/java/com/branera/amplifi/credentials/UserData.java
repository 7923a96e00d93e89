/*
 * Holds who is using the app as three values: a name, a token and a guest flag. The constructor
 * sets all three and nothing here changes them afterwards, so a change of user means a new
 * instance.
 */
package com.branera.amplifi.credentials;

/**
 * The logged-in user, kept by AccountManager as JSON. A guest is anonymous and has no token.
 */
public class UserData {

    private String username;

    private String token;

    private boolean anonymous;

    public UserData(String username, String token, boolean anonymous) {
        this.username = username;
        this.token = token;
        this.anonymous = anonymous;
    }

    public String getUsername() {
        return username;
    }

    /** The cloud token of a logged-in user; null for a guest. */
    public String getToken() {
        return token;
    }

    public boolean isAnonymous() {
        return anonymous;
    }
}
