/*
 * One Gson instance is built once, when the class loads, and the same instance goes to every
 * caller, so all cloud parsing uses the same field-name mapping.
 */
package com.branera.amplifi.device.data;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * JSON settings shared by the cloud clients.
 */
public class JSONParser {

    /**
     * The cloud names its fields in lower case with underscores (user_rating for userRating).
     */
    private static final Gson LINE6_GSON_PARSER = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    /**
     * Returns the same instance on every call.
     */
    public static Gson getLine6GSONParser() {
        return LINE6_GSON_PARSER;
    }
}
