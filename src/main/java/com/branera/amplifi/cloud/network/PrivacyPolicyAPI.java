/*
 * Fetches a stored text by its reference key using only the API key, so it can be called before
 * anyone logs in.
 */
package com.branera.amplifi.cloud.network;

import com.branera.amplifi.cloud.privacypolicy.PrivacyPolicyResponse;

import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Texts the cloud keeps under reference keys.
 */
public interface PrivacyPolicyAPI {

    @GET("/content")
    PrivacyPolicyResponse getPrivacyPolicy(@Query("api_key") String apiKey,
                                           @Query("ref_key") String refKey);
}
