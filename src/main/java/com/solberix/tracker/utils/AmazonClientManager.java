package com.solberix.tracker.utils;

import android.content.SharedPreferences;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Holds the S3 client and the temporary AWS credentials it signs with. The credentials are handed
 * out by the own server for the logged-in account (GET aws_credentials.json, with the session
 * cookie and the device time corrected by the server-time offset) and kept in the preferences
 * file given to the constructor until they expire. The client talks to the own host with
 * path-style addresses (<host>/<bucket>/<key>).
 */
public class AmazonClientManager {

	private static final String TAG = "**** AmazonClientManager";

	private static final String ACCESS_KEY_ID = "ACCESS_KEY_ID";
	private static final String SECRET_KEY = "SECRET_KEY";
	private static final String SECURITY_TOKEN = "SECURITY_TOKEN";
	private static final String EXPIRATION_DATE = "EXPIRATION_DATE";

	private final SharedPreferences sharedPreferences;
	private AmazonS3Client s3Client;
	private Response validateResponse;
	/** Device clock minus server clock, in milliseconds */
	private int timeOffset;

	public AmazonClientManager(SharedPreferences settings) {
		sharedPreferences = settings;
	}

	/**
	 * Runs on the uploaders' background thread, since it may fetch new credentials. Null when no
	 * valid credentials could be had; getValidateResponse then tells why (408: the device clock is
	 * too far from the server's).
	 */
	public synchronized AmazonS3Client s3() {
		// This check runs on every call, not only when the client is built, so credentials that
		// expired since the last upload are replaced first.
		validateResponse = validateCredentials();

		if (validateResponse.getResponseCode() != 200) {
			return null;
		}

		// The client is built once per set of credentials. clearCredentials nulls it, so the next
		// call rebuilds it from the newly stored keys.
		if (s3Client == null) {
			String accessKey = sharedPreferences.getString(ACCESS_KEY_ID, "");
			String secretKey = sharedPreferences.getString(SECRET_KEY, "");
			String securityToken = sharedPreferences.getString(SECURITY_TOKEN, "");

			// An empty token means the reply had no session_token, since optString gives "". Plain
			// key credentials are used then.
			AWSCredentials credentials = securityToken.length() > 0 ?
					new BasicSessionCredentials(accessKey, secretKey, securityToken) : new BasicAWSCredentials(accessKey, secretKey);

			s3Client = new AmazonS3Client(credentials);
			// The endpoint is the app's own host, without the trailing "/"
			String host = CommonUtils.getHostServer();
			s3Client.setEndpoint(host.endsWith("/") ? host.substring(0, host.length() - 1) : host);
			s3Client.setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true));
		}

		return s3Client;
	}

	public Response getValidateResponse() {
		return validateResponse;
	}

	public void setTimeOffset(int offset) {
		timeOffset = offset;
	}

	/**
	 * Stored credentials count until their expiration, measured on the server's clock. Otherwise
	 * new ones are asked for; the reply's HTTP status becomes the response code.
	 */
	private Response validateCredentials() {
		// This is the server's time. With timeOffset 3000 (device 3 s ahead), a device time of
		// 10:00:03 gives 10:00:00.
		Date serverNow = new Date(System.currentTimeMillis() - timeOffset);

		// Both a key and an unexpired date are needed. A stored expiration of 0 always counts as
		// expired.
		if (sharedPreferences.getString(ACCESS_KEY_ID, null) != null
				&& sharedPreferences.getLong(EXPIRATION_DATE, 0) > serverNow.getTime()) {
			return new Response(200);
		}

		// Wiped before asking, so a failed request leaves neither stale keys nor a client built
		// from them.
		clearCredentials();

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String url = CommonUtils.getHostServer() + "aws_credentials.json?timestamp=" + format.format(serverNow);

		int responseCode = 500;
		try {
			Map<String, Object> resp = new GeneralHttpClient(url, null, "GET", "getAwsCredentials").executeRequest();
			// Any status other than 200 is passed on as the response code. Only 200 replies are
			// parsed and stored.
			responseCode = Integer.valueOf(resp.get("http_status").toString());

			if (responseCode == 200) {
				JSONObject credentials = new JSONObject(resp.get("input_stream").toString()).getJSONObject("response");
				Date expiration = SocialUtility.convertStringTimeToDate(credentials.getString("expiration"));

				// An expiration that cannot be parsed is stored as 0. The credentials then serve
				// this call, but new ones are asked for on the next.
				sharedPreferences.edit()
						.putString(ACCESS_KEY_ID, credentials.getString("access_key_id"))
						.putString(SECRET_KEY, credentials.getString("secret_access_key"))
						.putString(SECURITY_TOKEN, credentials.optString("session_token"))
						.putLong(EXPIRATION_DATE, expiration != null ? expiration.getTime() : 0)
						.commit();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Network and parse failures both report 500.
			responseCode = 500;
		} catch (JSONException e) {
			e.printStackTrace();
			responseCode = 500;
		}

		DisplayLogger.instance().debugLog(true, TAG, "validateCredentials->" + responseCode);
		return new Response(responseCode);
	}

	/**
	 * Credentials the service refuses as expired or unknown are dropped, so the next upload asks
	 * for new ones. Other errors keep them.
	 */
	public void wipeCredentialsOnAuthError(AmazonServiceException ex) {
		String errorCode = ex.getErrorCode();
		if (errorCode != null && (errorCode.equals("ExpiredToken") || errorCode.equals("InvalidToken")
				|| errorCode.equals("InvalidAccessKeyId") || errorCode.equals("SignatureDoesNotMatch"))) {
			clearCredentials();
		}
	}

	/**
	 * Drops the stored credentials and the client, e.g. when the account changes.
	 */
	public synchronized void clearCredentials() {
		// Dropping the client matters as much as the keys, since s3() only builds a client when
		// none is held.
		s3Client = null;
		sharedPreferences.edit()
				.remove(ACCESS_KEY_ID)
				.remove(SECRET_KEY)
				.remove(SECURITY_TOKEN)
				.remove(EXPIRATION_DATE)
				.commit();
	}

	/**
	 * The HTTP status of the last credentials check; 200 also when stored credentials were still
	 * valid.
	 */
	public static class Response {
		private final int responseCode;

		public Response(int responseCode) {
			this.responseCode = responseCode;
		}

		public int getResponseCode() {
			return responseCode;
		}
	}
}
