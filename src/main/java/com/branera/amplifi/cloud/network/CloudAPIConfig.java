/*
 * Constants for the cloud API; API_KEY goes with login, account and privacy-policy requests.
 */
package com.branera.amplifi.cloud.network;

public class CloudAPIConfig {

    public static final String APP_NAME = "Firehawk Remote";
    public static final String API_KEY = "YOUR_API_KEY";
}
