/*
 * Holds the parsed login or sign-up answer; its token is what later cloud calls pass as their
 * token parameter.
 */
package com.branera.amplifi.cloud.login;

/**
 * Answer to login and createUser: the account's username as stored in the cloud and the token
 * that authorizes the user's later requests.
 */
public class LoginResponse {

    private String username;

    private String token;

    public String getUsername() {
        return username;
    }

    public String getToken() {
        return token;
    }
}
