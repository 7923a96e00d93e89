package com.branera.amplifi.cloud.user;

/**
 * Answer to resetPassword: the address the reset instructions went to.
 */
public class ResetPasswordResponse {

    private String username;

    private String email;

    private String message;

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public String getMessage() {
        return message;
    }
}
