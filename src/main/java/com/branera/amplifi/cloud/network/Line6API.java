/*
 * Declares the cloud calls as a Retrofit interface: Retrofit builds the implementation, turning
 * each annotated method into an HTTP request and parsing the JSON answer into the return type.
 * Account and content calls send the API key, while tone, firmware and sync calls send the user's
 * token. The token goes in the query string, or in the body for form-encoded POSTs. Tone uploads
 * pass TypedToneData as the whole body, so they are not marked form-encoded here even though that
 * body is a form.
 */
package com.branera.amplifi.cloud.network;

import com.branera.amplifi.cloud.firmware.FirmwareUpdatesListResponse;
import com.branera.amplifi.cloud.login.LoginResponse;
import com.branera.amplifi.cloud.sync.SyncResponse;
import com.branera.amplifi.cloud.tone.TypedToneData;
import com.branera.amplifi.cloud.tone.delete.DeleteToneResponse;
import com.branera.amplifi.cloud.tone.favorite.FavouriteToneResponse;
import com.branera.amplifi.cloud.tone.rate.ToneRatingResponse;
import com.branera.amplifi.cloud.tone.share.ShareToneResponse;
import com.branera.amplifi.cloud.tone.upload.UploadToneResponse;
import com.branera.amplifi.cloud.tones.TonesResponse;
import com.branera.amplifi.cloud.user.ResetPasswordResponse;

import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.QueryMap;

/**
 * The cloud's REST API, relative to endpoint + rest suffix. All calls are synchronous and throw
 * RetrofitError on failure: HTTP 401 for a bad token, 403 for a bad API key, 400/404/409 for
 * requests the cloud refuses.
 */
public interface Line6API {

    /**
     * Form fields travel in the POST body, so the password stays out of the URL.
     */
    @FormUrlEncoded
    @POST("/login")
    LoginResponse login(@Field("api_key") String apiKey, @Field("username") String username,
                        @Field("password") String password);

    /**
     * opt_in is passed as text, so the caller decides how the consent flag is written.
     */
    @FormUrlEncoded
    @POST("/users")
    LoginResponse createUser(@Field("api_key") String apiKey, @Field("username") String username,
                             @Field("password") String password, @Field("email") String email,
                             @Field("opt_in") String optIn);

    /**
     * Needs only the API key, as the user has no usable token at this point.
     */
    @FormUrlEncoded
    @POST("/users/reset_password")
    ResetPasswordResponse resetPassword(@Field("api_key") String apiKey,
                                        @Field("username") String username,
                                        @Field("email") String email);

    /**
     * Public tones and the caller's own whose name or author contains the search text.
     */
    @GET("/tones")
    TonesResponse getTones(@Query("token") String token, @Query("search") String search,
                           @Query("device_midi_id") String deviceMidiId,
                           @Query("compatible") String compatible);

    /**
     * Each of artist, song and genre becomes its own query parameter; Retrofit leaves out a query
     * parameter whose value is null.
     */
    @GET("/tones/song")
    TonesResponse getTonesForSong(@Query("token") String token, @Query("artist") String artist,
                                  @Query("song") String song, @Query("genre") String genre,
                                  @Query("device_midi_id") String deviceMidiId,
                                  @Query("compatible") String compatible);

    /**
     * The caller's own tones (or, with "favorites", the caller's favourites), the first "records"
     * of them.
     */
    @GET("/mytones")
    SyncResponse getMyTones(@Query("token") String token, @QueryMap Map<String, String> query)
            throws RetrofitError;

    /**
     * product_id is a long and is sent as its decimal text; lang picks the language of the release
     * notes.
     */
    @GET("/firmware")
    FirmwareUpdatesListResponse getFWUpdatesForProduct(@Query("token") String token,
                                                       @Query("product_id") long deviceId,
                                                       @Query("lang") String lang);

    /** The body is the preset blob. */
    @GET("/tones/{id}/data")
    Response getTone(@Query("token") String token, @Path("id") String toneId);

    /**
     * The body is written exactly as TypedToneData prepared it, with its own form content type;
     * the answer carries the new cloud id.
     */
    @POST("/tones")
    UploadToneResponse uploadTone(@Query("token") String token, @Body TypedToneData data);

    /**
     * Replaces the preset of an existing cloud tone; a 404 here is what makes SyncAdapter.sendTone
     * fall back to uploadTone.
     */
    @PUT("/tones/{id}")
    UploadToneResponse updateTone(@Query("token") String token, @Path("id") String toneId,
                                  @Body TypedToneData data);

    /**
     * Same path as uploadTone plus the publish query parameter, with the same prepared form body.
     */
    @POST("/tones")
    UploadToneResponse publishTone(@Query("token") String token, @Query("publish") String publish,
                                   @Body TypedToneData data);

    /**
     * As in the other form-encoded calls, the token is a body field rather than a query parameter.
     */
    @FormUrlEncoded
    @POST("/tones/{id}/share")
    ShareToneResponse shareTone(@Field("token") String token, @Path("id") String toneId);

    /**
     * A DELETE carries no body, so the token goes in the query.
     */
    @DELETE("/tones/{id}")
    DeleteToneResponse deleteTone(@Query("token") String token, @Path("id") String toneId);

    /**
     * The rating is sent as a whole number in the form body.
     */
    @FormUrlEncoded
    @POST("/tones/{id}/rating")
    ToneRatingResponse rateTone(@Field("token") String token, @Path("id") String toneId,
                                @Field("rating") int rating);

    /**
     * Removes the caller's rating; as with every DELETE here, the token is a query parameter.
     */
    @DELETE("/tones/{id}/rating")
    ToneRatingResponse clearRateTone(@Query("token") String token, @Path("id") String toneId);

    /**
     * ffid is passed through as it stands, as a form field.
     */
    @FormUrlEncoded
    @POST("/tones/{id}/favorite")
    FavouriteToneResponse favouriteTone(@Field("token") String token, @Path("id") String toneId,
                                        @Field("ffid") String ffid);

    /**
     * The same ffid goes in the query this time, since the DELETE has no form body.
     */
    @DELETE("/tones/{id}/favorite")
    FavouriteToneResponse unfavouriteTone(@Query("token") String token, @Path("id") String toneId,
                                          @Query("ffid") String ffid);
}
