package com.branera.amplifi.device.data;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * JSON settings shared by the cloud clients.
 */
public class JSONParser {

    private static Gson line6GsonParser;

    /**
     * The cloud names its fields in lower case with underscores (user_rating for userRating).
     */
    public static synchronized Gson getLine6GSONParser() {
        if (line6GsonParser == null) {
            line6GsonParser = new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .create();
        }
        return line6GsonParser;
    }
}
