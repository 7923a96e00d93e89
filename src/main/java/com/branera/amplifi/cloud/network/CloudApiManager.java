/*
 * Wraps two synchronous Retrofit REST clients, both built once in the constructor: one aimed at
 * the account's server address for tone, account and firmware calls, and one fixed to the
 * production endpoint for the privacy policy only. Both come from one shared builder that appends
 * the REST suffix, uses OkHttp with the shared Gson parser, and stamps each request with a
 * User-Agent header and appname/appver query parameters. Most public methods only turn numeric
 * tone ids into strings or booleans into yes/no flags before delegating. getMyTones pages through
 * results by asking for ever larger record counts.
 */
package com.branera.amplifi.cloud.network;

import android.content.Context;
import android.util.Log;

import com.branera.amplifi.Config;
import com.branera.amplifi.EnvironmentSettings;
import com.branera.amplifi.R;
import com.branera.amplifi.cloud.firmware.FirmwareUpdatesListResponse;
import com.branera.amplifi.cloud.login.LoginResponse;
import com.branera.amplifi.cloud.privacypolicy.PrivacyPolicyResponse;
import com.branera.amplifi.cloud.sync.SyncData;
import com.branera.amplifi.cloud.sync.SyncResponse;
import com.branera.amplifi.cloud.tone.TypedToneData;
import com.branera.amplifi.cloud.tone.delete.DeleteToneResponse;
import com.branera.amplifi.cloud.tone.favorite.FavouriteToneResponse;
import com.branera.amplifi.cloud.tone.rate.ToneRatingResponse;
import com.branera.amplifi.cloud.tone.share.ShareToneResponse;
import com.branera.amplifi.cloud.tone.upload.UploadToneResponse;
import com.branera.amplifi.cloud.tones.Tone;
import com.branera.amplifi.cloud.tones.TonesResponse;
import com.branera.amplifi.cloud.user.ResetPasswordResponse;
import com.branera.amplifi.credentials.AccountManager;
import com.branera.amplifi.device.data.JSONParser;
import com.branera.amplifi.helpers.Utils;
import com.squareup.okhttp.OkHttpClient;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

/**
 * Main class for accessing Cloud API
 */
public class CloudApiManager {

	/**
	 * The server expects "yes"/"no" strings for the compatible and opt-in flags.
	 */
	private static final String NO_PARAM_VALUE = "no";

	private static final String YES_PARAM_VALUE = "yes";

	/**
	 * Built from the account server address read once at construction, so a later address change
	 * needs a new manager.
	 */
	private Line6API line6API;

	private PrivacyPolicyAPI privacyPolicyAPI;

    /**
     * Sent with the API key to pick which privacy-policy text comes back.
     */
    private final String PRIVACY_POLICY_REF_KEY = "privacypolicy_body";

	/**
	 * "1" is the true value for the favorites filter and the publish flag.
	 */
	private static final String TRUE_PARAM = "1";

	public static final String TAG = CloudApiManager.class.getSimpleName();

	//TODO inject instead of having it passed:
	private Context currentContext;

    /**
     * Builds both clients right away, so string resources and the stored server address must
     * already be readable; the context is kept for the device-id lookup in getMyTones.
     */
    public CloudApiManager(Context context) {
	    currentContext = context;
        createLine6API(context);
        createPrivacyPolicyAPI(context);

    }

	private void createLine6API(Context context) {

		String serverEndpoint = AccountManager.getServerAddress(context);
		Log.i(TAG, "Line6 API server endpoint: " + serverEndpoint);

		//TODO use String.format with %s and endpoint
		RestAdapter.Builder restAdapterBuilder = createRestAdapterForEndpoint(context,  serverEndpoint);

		RestAdapter restAdapter = restAdapterBuilder.build();

		line6API = restAdapter.create(Line6API.class);
	}

	/**
	 * Ignores the account's server address and always uses the production endpoint resource.
	 */
	private void createPrivacyPolicyAPI(Context context) {

		String serverEndpoint = context.getResources().getString(R.string.line6_api_production_endpoint);
		Log.i(TAG, "Privacy Policy API server endpoint: " + serverEndpoint);

		//TODO use String.format with %s and endpoint
		RestAdapter.Builder restAdapterBuilder = createRestAdapterForEndpoint(context, serverEndpoint);

		RestAdapter restAdapter = restAdapterBuilder.build();

		privacyPolicyAPI = restAdapter.create(PrivacyPolicyAPI.class);
	}

	private RestAdapter.Builder createRestAdapterForEndpoint(final Context context, String endpoint) {

		// Plain concatenation, so the base endpoint must not already end with the suffix.
		endpoint += context.getResources().getString(R.string.line6_api_rest_suffix);

		RestAdapter.Builder restAdapterBuilder = new RestAdapter.Builder()
				.setEndpoint(endpoint)
				.setClient(new OkClient(new OkHttpClient()))
				.setConverter(new GsonConverter(JSONParser.getLine6GSONParser()))
				.setLogLevel(Config.RETROFIT_LOG_LEVEL);

		//TODO set custom header here using interceptor when new ApiManager for ResellerApi is created break out to method
		RequestInterceptor requestInterceptor = new RequestInterceptor() {
			@Override
			public void intercept(RequestFacade request) {
				// The interceptor runs for every request, so these values are recomputed on each
				// call.
				request.addHeader("User-Agent", Utils.getUserAgent(context));

				request.addQueryParam("appname", Utils.getAppName());
				// Added as an encoded parameter, so the version name is sent without further URL
				// encoding and must already be URL-safe.
				request.addEncodedQueryParam("appver", Utils.getVersionName(context));

			}
		};
		restAdapterBuilder.setRequestInterceptor(requestInterceptor);
		return restAdapterBuilder;
	}

	public LoginResponse login(String username, String password) {
		return line6API.login(CloudAPIConfig.API_KEY, username, password);
	}

    public TonesResponse getTones(String token, String search, String device_midi_id) {

        // EnvironmentSettings currently returns true here, so the compatible argument is always
        // "yes".
        return line6API.getTones(token, search, device_midi_id, EnvironmentSettings.shouldGetAllCompatiblePresetsFromServer() ? YES_PARAM_VALUE : NO_PARAM_VALUE);
    }

    public TonesResponse getTonesForSong(String token, String artist, String song, String genre, String device_midi_id) {
        return line6API.getTonesForSong(token, artist, song, genre, device_midi_id, EnvironmentSettings.shouldGetAllCompatiblePresetsFromServer() ? YES_PARAM_VALUE : NO_PARAM_VALUE);
    }

	/**
	 * Each pass adds 100 to records and asks for that many records from the start, not for a next
	 * page, and keeps only the latest list. With 250 tones on the server: 100 asked, 100 returned,
	 * go on; 200 asked, 200 returned, go on; 300 asked, 250 returned, stop and return 250. The
	 * loop ends only through one of its breaks; RetrofitError from the call propagates.
	 */
	public List<Tone> getMyTones(String token, boolean favorites) throws RetrofitError {
		//the response is encapsulated in a SyncResponse object

		final int INCREMENT = 100;
		// Record counter
		int records = 0;

		// Stays null if the very first response is null.
		List<Tone> tones = null;

		//Would be nice to have a query builder here
		HashMap<String, String> queryParamMap = new HashMap<String, String>();
		// When favorites is false the key is left out, not sent as false.
		if (favorites) {
			queryParamMap.put("favorites", TRUE_PARAM);
		}

		//replacing the device_midi_id param with the latest device that this current user used to log in to.
		//Note - by default the RF products have this param set to zero as themselves are not affiliated to any user.
		//TODO - when RF integrate their own login and add 'UNDERSCORE' device this param should be updated accordingly.
		queryParamMap.put("midi_id", String.valueOf(AccountManager.getLatestDeviceId(this.currentContext)));

		if (EnvironmentSettings.shouldGetAllCompatiblePresetsFromServer()) {
			queryParamMap.put("compatible", YES_PARAM_VALUE);
		} else {
			queryParamMap.put("compatible", NO_PARAM_VALUE);
		}

		// Adding before the first request means the first request asks for 100 records, not 0.
		do {
			records += INCREMENT;
			queryParamMap.put("records", String.valueOf(records));

			SyncResponse syncResponse = line6API.getMyTones(token, queryParamMap);

			// A null response ends paging and returns the list from the previous pass, or null on
			// the first.
			if (syncResponse == null) {
				break;
			}
			SyncData syncData = syncResponse.getResult().getData();

			// Replaces the previous list; each larger request already contains the earlier
			// records.
			tones = syncData.getTones();

			//API expects starting param and records param, so we check for it before continuing.
			if (tones.size() != 0 && tones.size() == records) {
				//if a minimum of 100 wasn't returned, it's safe to assume that no more tones are left to download.

			} else {
				// Fewer records than requested, or none, means nothing is left to fetch.
				break;
			}

		} while (records > 0);

		return tones;


	}

	public FirmwareUpdatesListResponse getFWUpdatesForProduct(String token, long deviceId, String lang) {
		return line6API.getFWUpdatesForProduct(token, deviceId, lang);
	}

	/**
	 * Returns the raw response body bytes rather than a parsed object.
	 */
	public byte[] getTone(String token, long toneId) {
		String idString = String.valueOf(toneId);
		Response bodyResponse = line6API.getTone(token, idString);

		//Input stream
		return Utils.readBodyAsBytesFromResponse(bodyResponse);
	}

	public UploadToneResponse uploadTone(String token, byte[] toneData) throws UnsupportedEncodingException {
		TypedToneData data = new TypedToneData(toneData);

		//TODO handle error
		return line6API.uploadTone(token, data);
	}

	/**
	 * Same payload as uploadTone, but sent against an existing tone id.
	 */
	public UploadToneResponse updateTone(String token, long toneId, byte[] toneData) throws UnsupportedEncodingException {
		String idString = String.valueOf(toneId);
		TypedToneData data = new TypedToneData(toneData);

		//TODO handle error
		return line6API.updateTone(token, idString, data);
	}

	public UploadToneResponse publishTone(String token, byte[] toneData) throws UnsupportedEncodingException {
		TypedToneData data = new TypedToneData(toneData);

		// TRUE_PARAM marks the upload as published.
		return line6API.publishTone(token, TRUE_PARAM, data);
	}

	public ShareToneResponse shareTone(String token, long toneId) {
		String idString = String.valueOf(toneId);
		return line6API.shareTone(token, idString);
	}

	public DeleteToneResponse deleteTone(String token, long toneId) {
		return line6API.deleteTone(token, String.valueOf(toneId));
	}

	/**
	 * The rating is passed through unchanged; no range is enforced here.
	 */
	public ToneRatingResponse rateTone(String token, long toneId, int rating) {
		String toneIdString = String.valueOf(toneId);
		return line6API.rateTone(token, toneIdString, rating);
	}

	public ToneRatingResponse clearRateTone(String token, long toneId) {
		String toneIdString = String.valueOf(toneId);
		return line6API.clearRateTone(token, toneIdString);
	}

	/**
	 * ffid is passed through as given, together with the stringified tone id.
	 */
	public FavouriteToneResponse favouriteTone(String token, long toneId, String ffid) {
		String toneIdString = String.valueOf(toneId);
		return line6API.favouriteTone(token, toneIdString, ffid);
	}

	public FavouriteToneResponse unfavouriteTone(String token, long toneId, String ffid) {
		String toneIdString = String.valueOf(toneId);
		return line6API.unfavouriteTone(token, toneIdString, ffid);
	}

	public LoginResponse createUser(String username, String password, String email, boolean optIn) {
		// Booleans become the "yes"/"no" strings the server expects.
		String optInParam = (optIn) ? YES_PARAM_VALUE : NO_PARAM_VALUE;

		return line6API.createUser(CloudAPIConfig.API_KEY, username, password, email, optInParam);
	}

	/**
	 * Needs no token, only the API key with username and email.
	 */
	public ResetPasswordResponse resetPassword(String username, String email) {
		return line6API.resetPassword(CloudAPIConfig.API_KEY, username, email);
	}

	public PrivacyPolicyResponse getPrivacyPolicy() {
		// Goes through the separate production client, not the account-server client.
		return privacyPolicyAPI.getPrivacyPolicy(CloudAPIConfig.API_KEY, PRIVACY_POLICY_REF_KEY);
	}
}
