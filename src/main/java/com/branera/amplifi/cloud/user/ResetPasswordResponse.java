package com.branera.amplifi.cloud.user;

/**
 * Answer to resetPassword: the cloud has sent the reset instructions.
 */
public class ResetPasswordResponse {
}
